/*
 * Runs SchemeSubmitOp to submit stored encryption schemes, then checks the key it writes into
 * scheme_key and the refusals for lengths it cannot use. Scheme 1 is AES 128, scheme 2 is AES 100,
 * scheme 3 is AES with the unreadable length x, and scheme 4 is DESede 192.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

class SchemeSubmitOpTest {

	private static Map<String, Object> submit(String data) throws Exception {
		return Runner.run("""
				{"user": 100,
				 "store": {"perm_encryptscheme": [{"id": 1, "algorithm": "AES", "length": "128"}, {"id": 2, "algorithm": "AES", "length": "100"},
				  {"id": 3, "algorithm": "AES", "length": "x"}, {"id": 4, "algorithm": "DESede", "length": "192"}]},
				 "entity": "perm_encryptscheme", "operation": "submit", "plugins": ["kd.bos.permission.opplugin.SchemeSubmitOp"],
				 "data": %s}
				""".formatted(data));
	}

	@SuppressWarnings("unchecked")
	@Test
	void submitSetsAKeyOfTheSchemesLength() throws Exception {
		Map<String, Object> out = submit("[{\"id\": 1}, {\"id\": 4}]");
		assertEquals(true, out.get("success"));
		// The rows follow store order, so index 0 is scheme 1 and index 3 is scheme 4.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) out.get("rows");
		// 128 bits make a 16-byte key; DESede's 192 bits make 24 bytes.
		assertEquals(16, java.util.Base64.getDecoder().decode((String) rows.get(0).get("scheme_key")).length);
		assertEquals(24, java.util.Base64.getDecoder().decode((String) rows.get(3).get("scheme_key")).length);
	}

	@SuppressWarnings("unchecked")
	@Test
	void unsupportedLengthAndUnreadableLengthAreRefusedAndTheOperationCancelled() throws Exception {
		Map<String, Object> out = submit("[{\"id\": 1}, {\"id\": 2}, {\"id\": 3}]");
		assertEquals(false, out.get("success"));
		// Scheme 2 is refused with a message naming AES and length 100, and scheme 3 with a
		// message pointing to the logs.
		assertEquals(List.of(Map.of("pk", 2L, "message", "提交失败，当前环境暂不支持密钥长度为100的[AES]加密算法。"),
				Map.of("pk", 3L, "message", "提交失败，请检查日志。")), out.get("errors"));
		// Scheme 1 is valid, yet it gets no key because the whole submit fails.
		assertNull(((List<Map<String, Object>>) out.get("rows")).get(0).get("scheme_key"));
	}
}
