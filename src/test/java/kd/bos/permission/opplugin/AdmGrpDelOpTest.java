/*
 * Runs the admin-group delete plugin on the group tree of AdminGroupStore and checks, from the map
 * each run returns, the success flag, the errors keyed by primary key, the group rows left and the
 * requests handed to the admin group service. One case deletes a leaf group, several try one group
 * per refusal rule, one refuses a batch, and one switches the entity operation service off.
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

class AdmGrpDelOpTest {

	/**
	 * The extra fragment is spliced into the run's JSON right after the user, so it is either
	 * empty or a key-value pair ending in a comma.
	 */
	private static Map<String, Object> delete(long user, long id, String extra) throws Exception {
		return AdminGroupStore.delete(user, "perm_admingroup", "AdmGrpDelOp", "[{\"id\": " + id + "}]", extra);
	}

	@Test
	void deletesAGroupAndHandsItsSnapshotAndLogToTheService() throws Exception {
		Map<String, Object> out = delete(100, 12, "\"settings\": {\"permLog\": true},");
		assertEquals(true, out.get("success"));
		assertEquals(List.of(10L, 11L, 13L, 14L, 15L, 20L, 21L), AdminGroupStore.ids(out));
		JsonNode sent = (JsonNode) out.get("requests");
		assertEquals(1, sent.size());
		assertEquals("AdminGroupService", sent.get(0).get("service").asText());
		assertEquals("afterDel", sent.get(0).get("method").asText());
		JsonNode req = sent.get(0).get("request");
		assertEquals("[\"12\"]", req.get("mainIdSet").toString());
		// The snapshot travels compressed as a string, keyed by the group id as text, and the log
		// request carries the same map uncompressed.
		JsonNode snapshot = new ObjectMapper().readTree(StrUtil.uncompress(req.get("preDataMapStr").asText()));
		assertEquals("{\"id\":12,\"number\":\"B\",\"name\":\"B\",\"level\":2,\"adminScheme\":1}", snapshot.get("12").toString());
		assertEquals(snapshot, req.get("permLogReq").get("preDataMap"));
		assertEquals("admingroup_del", req.get("permLogReq").get("busiType").asText());
	}

	/**
	 * Each row pairs a user and a group id with its single message: 999 is in no group, 21 sits
	 * under X outside ROOT, and 14 is referenced by r2 through the group-role table and by r1 as
	 * its creating group.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"999 | 12 | 当前用户不是管理员。",
			"100 | 99 | 该管理员组不存在。",
			"100 | 15 | 该管理员组“E”不属于当前虚拟管理员控制策略。",
			"100 | 21 | 当前分组“Y”不在您的控制范围内，您无权进行新增删除等操作。",
			"100 | 10 | 顶级管理员组不允许删除。",
			"100 | 11 | 管理员分组“A”删除失败，因为该组下还存在下级分组。",
			"100 | 13 | 管理员分组“C”删除失败，因为该组下还存在用户。",
			"100 | 14 | 通用角色编码：R2，R1，其所属管理员组或公开范围引用了此数据，不可删除。" })
	void refusesEachRule(long user, long id, String message) throws Exception {
		Map<String, Object> out = delete(user, id, "");
		assertEquals(false, out.get("success"));
		assertEquals(List.of(Map.of("pk", id, "message", message)), out.get("errors"));
		assertTrue(((JsonNode) out.get("requests")).isEmpty());
		assertEquals(8, AdminGroupStore.ids(out).size());
	}

	@Test
	void refusesEveryGroupOfABatchThatBreaksARule() throws Exception {
		Map<String, Object> out = AdminGroupStore.delete(100, "perm_admingroup", "AdmGrpDelOp", "[{\"id\": 11}, {\"id\": 13}]", "");
		assertEquals(List.of(Map.of("pk", 11L, "message", "管理员分组“A”删除失败，因为该组下还存在下级分组。"),
				Map.of("pk", 13L, "message", "管理员分组“C”删除失败，因为该组下还存在用户。")), out.get("errors"));
		assertEquals(8, AdminGroupStore.ids(out).size());
	}

	@Test
	void withTheEntityOperServiceOffNothingChecksOrRecords() throws Exception {
		// Group 11 still has child 13, yet it is deleted: with the service off no rule runs and no
		// request is sent.
		Map<String, Object> out = delete(100, 11, "\"settings\": {\"entityOperService\": false},");
		assertEquals(true, out.get("success"));
		assertTrue(((JsonNode) out.get("requests")).isEmpty());
		assertEquals(7, AdminGroupStore.ids(out).size());
	}
}
