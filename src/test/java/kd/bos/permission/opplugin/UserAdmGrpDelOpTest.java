/*
 * Deletes user-to-admin-group rows through UserAdmGrpDelOp on AdminGroupStore's five-row fixture,
 * as user 100 unless a test says otherwise. A permitted delete removes the row and sends
 * UserAdmGrpService.afterDel the deleted ids plus a compressed pre-delete snapshot. A refused rule
 * keeps all rows and sends nothing.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.permission.cache.util.StrUtil;

class UserAdmGrpDelOpTest {

	private static Map<String, Object> delete(long user, long id) throws Exception {
		return AdminGroupStore.delete(user, "perm_useradmingroup", "UserAdmGrpDelOp", "[{\"id\": " + id + "}]", "");
	}

	@Test
	void removesAUserFromAGroupInRangeAndHandsTheSnapshotToTheService() throws Exception {
		Map<String, Object> out = delete(100, 2);
		assertEquals(true, out.get("success"));
		// Row 2 is gone, and rows 1, 3, 4 and 5 remain.
		assertEquals(List.of(1L, 3L, 4L, 5L), AdminGroupStore.ids(out));
		JsonNode sent = ((JsonNode) out.get("requests")).get(0);
		assertEquals("UserAdmGrpService.afterDel", sent.get("service").asText() + "." + sent.get("method").asText());
		JsonNode req = sent.get("request");
		assertEquals("[\"2\"]", req.get("mainIdSet").toString());
		// preDataMapStr is compressed JSON; once unpacked, it keys row 2's snapshot by its admin
		// group 13 and records user 200 and level 3.
		assertEquals("{\"13\":[{\"id\":2,\"adminGroupId\":13,\"adminGroupNum\":\"C\",\"adminGroupName\":\"C\",\"adminScheme\":1,"
				+ "\"userId\":200,\"adminLevel\":3}]}", new ObjectMapper().readTree(StrUtil.uncompress(req.get("preDataMapStr").asText())).toString());
	}

	/**
	 * Row 4's admin group does not exist; user 999 is not an administrator; row 1 is in a virtual
	 * group whose users cannot be added or removed; row 3 is in group Y, outside user 100's
	 * control.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "100 | 4 | 管理员组不存在。", "999 | 2 | 当前用户不是管理员。",
			"100 | 1 | 虚拟管理员组不允许添加或删除用户。", "100 | 3 | 当前分组“Y”不在您的控制范围内，您无权进行新增删除等操作。" })
	void refusesEachRule(long user, long id, String message) throws Exception {
		Map<String, Object> out = delete(user, id);
		assertEquals(List.of(Map.of("pk", id, "message", message)), out.get("errors"));
		assertTrue(((JsonNode) out.get("requests")).isEmpty());
		assertEquals(5, AdminGroupStore.ids(out).size());
	}

	@Test
	void refusesEveryRowOfABatchThatBreaksARule() throws Exception {
		// Row 3 is refused first and row 1 second, in data order, and neither is deleted.
		Map<String, Object> out = AdminGroupStore.delete(100, "perm_useradmingroup", "UserAdmGrpDelOp", "[{\"id\": 3}, {\"id\": 1}]", "");
		assertEquals(List.of(Map.of("pk", 3L, "message", "当前分组“Y”不在您的控制范围内，您无权进行新增删除等操作。"),
				Map.of("pk", 1L, "message", "虚拟管理员组不允许添加或删除用户。")), out.get("errors"));
		assertEquals(5, AdminGroupStore.ids(out).size());
	}
}
