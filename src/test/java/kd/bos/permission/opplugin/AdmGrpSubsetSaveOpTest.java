/*
 * Runs the save plugins for subset rows of admin groups on one fixed store and checks which rows
 * are stored, which messages come back in which order, and what each service is handed. Rows are
 * built as JSON from group and item pairs; a row is refused when its group is outside the user's
 * range, in the disabled scheme or missing, or when its item is missing or not held by the group's
 * parent. The ALREADY_CHECKBUSIPARAM variable lets a non-administrator through, and separate cases
 * cover a user of the top group.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.standin.Runner;

/**
 * Saving an admin group's function permissions, apps, business units, org scopes and added users,
 * and adding users to admin groups. User 300 is in A (11, under ROOT 10), which holds app1 / ent1 / pi1, org 7 and
 * user 500; C (13), E (15, in the disabled scheme) and the domain D (16) are A's children; Y (21) is under another top group X.
 * User 100 is in ROOT. Users 500 and 501 are in org 7, user 502 in org 8.
 */
class AdmGrpSubsetSaveOpTest {

	private static final String OUT_OF_RANGE = "您无权修改管理员组编码为“Y”的分组授权信息。";

	private static final String OTHER_SCHEME = "该管理员组“E”不属于当前虚拟管理员控制策略。";

	private static final String NOT_ADMIN = "当前用户不是管理员。";

	private static final String NO_GROUP = "管理员组不存在。";

	/**
	 * The extra fragment lands right after the user, so it is empty or ends in a comma; the plugin
	 * name resolves under the save validator package and data is the JSON array of rows. A is the
	 * only group with a long number and admin type, which new groups below it inherit.
	 */
	static Map<String, Object> save(long user, String entity, String plugin, String data, String extra) throws Exception {
		return Runner.run("""
				{"user": %d, %s
				 "store": {
				  "perm_adminscheme": [{"id": 1, "enable": true}, {"id": 2, "enable": false}],
				  "perm_admingroup": [
				   {"id": 10, "number": "ROOT", "name": "Root", "level": 1, "adminscheme": {"id": 1}},
				   {"id": 11, "number": "A", "name": "A", "level": 2, "parent": {"id": 10}, "adminscheme": {"id": 1},
				    "longnumber": "ROOT.A", "admintype": {"id": 2}},
				   {"id": 13, "number": "C", "name": "C", "level": 3, "parent": {"id": 11}, "adminscheme": {"id": 1}},
				   {"id": 15, "number": "E", "name": "E", "level": 3, "parent": {"id": 11}, "adminscheme": {"id": 2}},
				   {"id": 16, "number": "D", "name": "D", "level": 3, "parent": {"id": 11}, "adminscheme": {"id": 1}, "isdomain": true,
				    "domain": {"id": 16}},
				   {"id": 20, "number": "X", "name": "X", "level": 1, "adminscheme": {"id": 1}},
				   {"id": 21, "number": "Y", "name": "Y", "level": 2, "parent": {"id": 20}, "adminscheme": {"id": 1}}],
				  "perm_useradmingroup": [{"id": 1, "user": {"id": 100}, "usergroup": {"id": 10}},
				   {"id": 2, "user": {"id": 300}, "usergroup": {"id": 11}}],
				  "perm_admingroupfunperm": [{"id": 1, "usergroup": {"id": 11}, "app": {"id": "app1"}, "entitynum": {"id": "ent1"},
				   "permitem": {"id": "pi1"}}],
				  "perm_admingroupapp": [{"id": 1, "usergroup": {"id": 11}, "app": {"id": "app1"}}],
				  "perm_admingrouporg": [{"id": 1, "usergroup": {"id": 11}, "org": {"id": 7}}],
				  "perm_admingroupbizunit": [{"id": 1, "usergroup": {"id": 11}, "org": {"id": 7}}],
				  "perm_admingroupadduser": [{"id": 1, "usergroup": {"id": 11}, "user": {"id": 500}}],
				  "bos_devportal_bizapp": [{"id": "app1", "number": "APP1", "name": "App 1"}, {"id": "app2", "number": "APP2", "name": "App 2"}],
				  "bos_entityobject": [{"id": "ent1", "number": "ent1", "name": "Entity 1"}],
				  "perm_permitem": [{"id": "pi1", "number": "view", "name": "View"}, {"id": "pi2", "number": "edit", "name": "Edit"}],
				  "bos_org": [{"id": 7, "number": "O7", "name": "Org 7"}, {"id": 8, "number": "O8", "name": "Org 8"}],
				  "bos_user": [{"id": 500, "name": "U500", "dpt": {"id": 7}}, {"id": 501, "name": "U501", "dpt": {"id": 7}},
				   {"id": 502, "name": "U502", "dpt": {"id": 8}}]},
				 "entity": "%s", "operation": "save",
				 "plugins": ["kd.bos.permission.opplugin.validator.save.admingroup.%s"],
				 "data": %s}
				""".formatted(user, extra, entity, plugin, data));
	}

	private static String rows(String field, String... groupAndValue) {
		StringBuilder rows = new StringBuilder();
		// Arguments are pairs of group id and item id, the item copied in raw, so text ids bring
		// their own quotes: rows("org", "13", "7", "21", "7") gives [{"usergroup": {"id": 13},
		// "org": {"id": 7}}, {"usergroup": {"id": 21}, "org": {"id": 7}}].
		for (int i = 0; i < groupAndValue.length; i += 2) {
			rows.append(i == 0 ? "[" : ", ").append("{\"usergroup\": {\"id\": %s}, \"%s\": {\"id\": %s}}"
					.formatted(groupAndValue[i], field, groupAndValue[i + 1]));
		}
		return rows.append("]").toString();
	}

	static List<Object> messages(Map<String, Object> out) {
		// Only the messages, in the order reported, without their primary keys.
		return ((List<?>) out.get("errors")).stream().map(e -> ((Map<?, ?>) e).get("message")).map(Object.class::cast).toList();
	}

	static int rowCount(Map<String, Object> out) {
		return ((List<?>) out.get("rows")).size();
	}

	/**
	 * CsvSource quotes with single quotes, so the double quotes around app1 reach the row as JSON.
	 * Each item is one A holds, saved to A's child C by user 300; 501 qualifies through org 7.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = { "perm_admingroupapp; AdmGrpAppSaveOp; AdmGrpAppService; app; \"app1\"",
			"perm_admingrouporg; AdmGrpOrgSaveOp; AdmGrpOrgService; org; 7",
			"perm_admingroupbizunit; AdmGrpBizUnitSaveOp; AdmGrpBizUnitService; org; 7",
			"perm_admingroupadduser; AdmGrpOrgAddUserSaveOp; AdmGrpOrgAddUserService; user; 501",
			"perm_useradmingroup; UserAdmGrpSaveOp; UserAdmGrpService; user; 501" })
	void savesAnItemTheParentHoldsUnderAChildGroupAndHandsItToTheService(String entity, String plugin, String service,
			String field, String value) throws Exception {
		Map<String, Object> out = save(300, entity, plugin, rows(field, "13", value), "\"settings\": {\"permLog\": true},");
		assertEquals(List.of(), out.get("errors"));
		JsonNode sent = ((JsonNode) out.get("requests")).get(0);
		assertEquals(service + ".afterMainEntitySave", sent.get("service").asText() + "." + sent.get("method").asText());
		assertEquals(entity, sent.get("request").get("curFormNum").asText());
	}

	@Test
	void savesAFunctionPermissionTheParentHoldsWithTheGroupBeforeTheSave() throws Exception {
		Map<String, Object> out = save(300, "perm_admingroupfunperm", "AdmGrpFunpermSaveOp",
				"[{\"usergroup\": {\"id\": 13}, \"app\": {\"id\": \"app1\"}, \"entitynum\": {\"id\": \"ent1\"}, \"permitem\": {\"id\": \"pi1\"}}]",
				"\"settings\": {\"permLog\": true},");
		// The stored row 1 plus the new one.
		assertEquals(2, rowCount(out));
		JsonNode req = ((JsonNode) out.get("requests")).get(0).get("request");
		assertEquals("AdmGrpFunpermService admingroupperm_save", ((JsonNode) out.get("requests")).get(0).get("service").asText()
				+ " " + req.get("permLogReq").get("busiType").asText());
		// The group snapshot is C as it stood before the save.
		assertEquals("{\"13\":{\"id\":13,\"number\":\"C\",\"name\":\"C\",\"level\":3}}", req.get("preAdmGroupMap").toString());
	}

	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
			"perm_admingroupapp; AdmGrpAppSaveOp; app; \"app1\"; \"app2\"; \"nope\"; 管理员组“C”的功能范围中没有应用“App 2”的权限。; 应用不存在。",
			"perm_admingrouporg; AdmGrpOrgSaveOp; org; 7; 8; 99; 管理员组“C”的上级分组管理范围中没有组织“Org 8”。; 组织不存在。",
			"perm_admingroupbizunit; AdmGrpBizUnitSaveOp; org; 7; 8; 99; 管理员组“C”的上级分组业务单元范围中没有业务单元“Org 8”。; 业务单元不存在。",
			"perm_admingroupadduser; AdmGrpOrgAddUserSaveOp; user; 501; 502; 999; 当前分组“C”要分配的用户“U502”不在可选范围内。; 用户不存在。" })
	void refusesEachRowOutsideTheParentsRangeMissingOrInAGroupTheUserMayNotChange(String entity, String plugin,
			String field, String held, String notHeld, String missing, String notHeldMessage, String missingMessage)
			throws Exception {
		Map<String, Object> out = save(300, entity, plugin,
				rows(field, "13", held, "13", notHeld, "13", missing, "21", held, "15", held, "99", held), "");
		assertEquals(List.of(notHeldMessage, missingMessage, OUT_OF_RANGE, OTHER_SCHEME, NO_GROUP), messages(out));
		assertEquals(2, rowCount(out));
		// User 500 is refused as a non-administrator even for a held item, yet with the variable
		// set to "1" an item A lacks passes without errors.
		assertEquals(List.of(NOT_ADMIN), messages(save(500, entity, plugin, rows(field, "13", held), "")));
		Map<String, Object> checked = save(500, entity, plugin, rows(field, "13", notHeld),
				"\"variables\": {\"ALREADY_CHECKBUSIPARAM\": \"1\"},");
		assertEquals(List.of(), checked.get("errors"));
	}

	@Test
	void aTopAdministratorAssignsWhatAnyGroupBelowTheTopMayHold() throws Exception {
		// User 100 sits in ROOT, which has no stored subset rows, yet app2, org 8 and user 502,
		// all outside A's items, are accepted for A.
		assertEquals(List.of(), save(100, "perm_admingroupapp", "AdmGrpAppSaveOp", rows("app", "11", "\"app2\""), "").get("errors"));
		assertEquals(List.of(), save(100, "perm_admingrouporg", "AdmGrpOrgSaveOp", rows("org", "11", "8"), "").get("errors"));
		assertEquals(List.of(), save(100, "perm_admingroupadduser", "AdmGrpOrgAddUserSaveOp", rows("user", "11", "502"), "")
				.get("errors"));
	}

	@Test
	void refusesAFunctionPermissionAtItsFirstFailingStepOnEveryRow() throws Exception {
		// Each case spoils one field of a single row; a missing item is reported by its kind, and
		// pi2, which A lacks, is listed as app, entity and item names after a CRLF.
		String[][] cases = { { "13", "app1", "ent1", "pi2", "您在管理员组“C”的功能范围中没有以下权限：\r\nApp 1-Entity 1-Edit。" },
				{ "13", "app2", "ent1", "pi1", "管理员组“C”的功能范围中没有应用“App 2”的权限。" },
				{ "13", "nope", "ent1", "pi1", "应用不存在。" }, { "13", "app1", "nope", "pi1", "业务对象不存在。" },
				{ "13", "app1", "ent1", "nope", "权限项不存在。" }, { "21", "app1", "ent1", "pi1", OUT_OF_RANGE },
				{ "15", "app1", "ent1", "pi1", OTHER_SCHEME }, { "99", "app1", "ent1", "pi1", NO_GROUP } };
		for (String[] c : cases) {
			Map<String, Object> out = save(300, "perm_admingroupfunperm", "AdmGrpFunpermSaveOp",
					"[{\"usergroup\": {\"id\": %s}, \"app\": {\"id\": \"%s\"}, \"entitynum\": {\"id\": \"%s\"}, \"permitem\": {\"id\": \"%s\"}}]"
							.formatted(c[0], c[1], c[2], c[3]), "");
			assertEquals(List.of(c[4]), messages(out));
		}
		Map<String, Object> batch = save(300, "perm_admingroupfunperm", "AdmGrpFunpermSaveOp",
				"[{\"usergroup\": {\"id\": 21}}, {\"usergroup\": {\"id\": 13}, \"app\": {\"id\": \"app1\"}, \"entitynum\": {\"id\": \"ent1\"},"
						+ " \"permitem\": {\"id\": \"pi2\"}}]", "");
		// The first row, with no app and a group out of range, is reported as a missing app rather
		// than out of range, and with both rows refused only the stored row remains.
		assertEquals(List.of("应用不存在。", cases[0][4]), messages(batch));
		assertEquals(1, rowCount(batch));
	}

	@Test
	void refusesAUserOutsideTheRangeAndAnyUserForATopGroup() throws Exception {
		assertEquals(List.of("当前分组“C”要分配的用户“U502”不在可选范围内。"),
				messages(save(300, "perm_useradmingroup", "UserAdmGrpSaveOp", rows("user", "13", "502"), "")));
		// Adding users to the top group ROOT is refused with its own message.
		assertEquals(List.of("虚拟管理员组不允许添加或删除用户。"),
				messages(save(100, "perm_useradmingroup", "UserAdmGrpSaveOp", rows("user", "10", "501"), "")));
		// In a batch each refused row reports its own message, in row order.
		assertEquals(List.of("当前分组“Y”不在您的控制范围内，您无权进行新增删除等操作。", "当前分组“C”要分配的用户“U502”不在可选范围内。"),
				messages(save(300, "perm_useradmingroup", "UserAdmGrpSaveOp", rows("user", "21", "501", "13", "502"), "")));
		// User 500 already is A's added user in the store, and assigning it to A again is refused
		// with the range message.
		assertEquals(List.of("当前分组“A”要分配的用户“U500”不在可选范围内。"),
				messages(save(100, "perm_admingroupadduser", "AdmGrpOrgAddUserSaveOp", rows("user", "11", "500"), "")));
	}
}
