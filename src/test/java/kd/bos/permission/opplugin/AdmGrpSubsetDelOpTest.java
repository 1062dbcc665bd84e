/*
 * Runs the four subset delete plugins, for function permissions, apps, org scopes and added users,
 * on the store of AdminGroupStore, and calls the app and business-unit delete validators directly.
 * Each plugin case deletes rows by id and checks the errors, the rows left and the request handed
 * to the matching service; each direct case feeds one built request to both validators and expects
 * the same verdict from each.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckAdmGrpReq;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpAppDelValidator;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpBizUnitDelValidator;

/**
 * Deleting an admin group's function permissions, apps, org scopes and added users.
 */
class AdmGrpSubsetDelOpTest {

	/**
	 * Messages for row 2 in Y, outside user 100's tree, row 3 in E of the disabled scheme, and a
	 * user in no group.
	 */
	private static final String OUT_OF_RANGE = "您无权修改管理员组编码为“Y”的分组授权信息。";

	private static final String OTHER_SCHEME = "该管理员组“E”不属于当前虚拟管理员控制策略。";

	private static final String NOT_ADMIN = "当前用户不是管理员。";

	@ParameterizedTest
	@CsvSource({ "perm_admingroupfunperm, AdmGrpFunpermDelOp, AdmGrpFunpermService, appId, app1",
			"perm_admingroupapp, AdmGrpAppDelOp, AdmGrpAppService, appId, app1",
			"perm_admingrouporg, AdmGrpOrgDelOp, AdmGrpOrgService, orgId, 7",
			"perm_admingroupadduser, AdmGrpOrgAddUserDelOp, AdmGrpOrgAddUserService, userId, 500" })
	void deletesARowOfAGroupInRangeAndHandsTheGroupsToTheService(String entity, String plugin, String service,
			String item, String value) throws Exception {
		Map<String, Object> out = AdminGroupStore.delete(100, entity, plugin, "[{\"id\": 1}]", "\"settings\": {\"permLog\": true},");
		assertEquals(true, out.get("success"));
		assertEquals(List.of(2L, 3L), AdminGroupStore.ids(out));
		JsonNode sent = ((JsonNode) out.get("requests")).get(0);
		assertEquals(service + ".afterDel", sent.get("service").asText() + "." + sent.get("method").asText());
		JsonNode req = sent.get("request");
		// The uncompressed snapshot maps each group id as text to its deleted rows, each carrying
		// the group's id, name and scheme beside the item, read as text so org 7 compares as "7".
		JsonNode row = new ObjectMapper().readTree(StrUtil.uncompress(req.get("preDataMapStr").asText())).get("11").get(0);
		assertEquals("1 11 A 1 " + value, row.get("id") + " " + row.get("adminGroupId") + " " + row.get("adminGroupName").asText()
				+ " " + row.get("adminScheme") + " " + row.get(item).asText());
		assertEquals("{\"11\":{\"id\":11,\"number\":\"A\",\"name\":\"A\",\"level\":2}}", req.get("preAdmGroupMap").toString());
		// The users of group A before the delete: only user 600 is in it.
		assertEquals("{\"11\":[600]}", req.get("preAdmUserIdSetMap").toString());
	}

	@ParameterizedTest
	@CsvSource({ "perm_admingroupfunperm, AdmGrpFunpermDelOp", "perm_admingroupapp, AdmGrpAppDelOp",
			"perm_admingrouporg, AdmGrpOrgDelOp", "perm_admingroupadduser, AdmGrpOrgAddUserDelOp" })
	void refusesEveryRowOutOfRangeInAnotherSchemeOrOfANonAdminUnlessAlreadyChecked(String entity, String plugin)
			throws Exception {
		// Rows 2 and 3 are refused in submission order, and none of the three rows is removed.
		Map<String, Object> refused = AdminGroupStore.delete(100, entity, plugin, "[{\"id\": 2}, {\"id\": 3}]", "");
		assertEquals(List.of(Map.of("pk", 2L, "message", OUT_OF_RANGE), Map.of("pk", 3L, "message", OTHER_SCHEME)),
				refused.get("errors"));
		assertEquals(3, AdminGroupStore.ids(refused).size());
		Map<String, Object> notAdmin = AdminGroupStore.delete(999, entity, plugin, "[{\"id\": 1}]", "");
		assertEquals(List.of(Map.of("pk", 1L, "message", NOT_ADMIN)), notAdmin.get("errors"));
		assertEquals(3, AdminGroupStore.ids(notAdmin).size());
		// With the variable set to "1", even user 999 deletes the out-of-range row 2, and the
		// request then has no group snapshot.
		Map<String, Object> checked = AdminGroupStore.delete(999, entity, plugin, "[{\"id\": 2}]",
				"\"variables\": {\"ALREADY_CHECKBUSIPARAM\": \"1\"},");
		assertEquals(true, checked.get("success"));
		assertEquals(List.of(1L, 3L), AdminGroupStore.ids(checked));
		assertTrue(((JsonNode) checked.get("requests")).get(0).get("request").get("preAdmGroupMap").isEmpty());
	}

	@Test
	void appAndBizUnitChecksPassAGroupNotYetSavedAndApplyTheSameRules() {
		// Each case gives group id, scheme, administrator flag, the ids as text the user may
		// change, and the expected message, null for a pass. Id 0 passes with an empty range; 15
		// is in range but not in current scheme 1, and 21 is in scheme 1 but out of range.
		Object[][] cases = { { 0L, 1L, true, Set.of(), null }, { 11L, 1L, false, Set.of("11"), NOT_ADMIN },
				{ 15L, 2L, true, Set.of("15"), OTHER_SCHEME }, { 21L, 1L, true, Set.of("11"), OUT_OF_RANGE },
				{ 11L, 1L, true, Set.of("11"), null } };
		for (Object[] c : cases) {
			// The group name fills the message, so 21 yields the message built for Y.
			String name = Map.of(0L, "", 11L, "A", 15L, "E", 21L, "Y").get(c[0]);
			AdmGrpApp app = new AdmGrpApp();
			AdmGrpBizUnit bizUnit = new AdmGrpBizUnit();
			app.setAdminGroupId((Long) c[0]);
			bizUnit.setAdminGroupId((Long) c[0]);
			app.setAdminGroupName(name);
			bizUnit.setAdminGroupName(name);
			app.setAdminScheme((Long) c[1]);
			bizUnit.setAdminScheme((Long) c[1]);
			DelCheckAdmGrpReq req = new DelCheckAdmGrpReq();
			req.setCurAdmGrpApp(app);
			req.setCurAdmGrpBizUnit(bizUnit);
			req.setCurUserIsAdmin((Boolean) c[2]);
			req.setCurEnableSchemeId(1L);
			@SuppressWarnings("unchecked")
			Set<String> canOper = (Set<String>) c[3];
			req.setCanOperAdmGroupIdSet(canOper);
			for (PermResult res : List.of(AdmGrpAppDelValidator.check(req), AdmGrpBizUnitDelValidator.check(req))) {
				assertEquals(c[4] == null, res.isOk());
				assertEquals(c[4], res.getMsg());
			}
		}
		// A request with nothing set also passes the business-unit check.
		assertTrue(AdmGrpBizUnitDelValidator.check(new DelCheckAdmGrpReq()).isOk());
	}
}
