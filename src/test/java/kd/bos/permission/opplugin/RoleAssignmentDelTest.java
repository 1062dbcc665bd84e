/*
 * Deletes the three assignment kinds through Runner.run and checks errors, remaining rows and the
 * afterDel request. delete puts the current user, entity, validator class under PKG, extra
 * variables and ids into one spec over a shared store. permPkRowNumMap is passed as a JSON string
 * and maps each pk to a zero-based index, which errors report one-based in billNo. deleted asserts
 * that exactly one request went out and returns one named map from it.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.standin.Runner;

/**
 * Deleting user / common-role, user / business-role and user-group / common-role assignments. Admin 100 is in group 2
 * (org 10, added user 7); admin 1 is in the top group 1.
 */
class RoleAssignmentDelTest {

	/**
	 * The plugin argument is appended to this prefix, as in userrole.UserRoleDelOP.
	 */
	private static final String PKG = "kd.bos.permission.opplugin.validator.del.";

	private static final String ANN = "删除失败，人员“Ann”不在管理员“行政组织管辖范围”或“例外人员”内。";

	/**
	 * Bob is user 6 in dept 11, which is outside group 2's org 10, and he is not an extra user.
	 */
	private static final String BOB = "删除失败，人员“Bob”不在管理员“行政组织管辖范围”或“例外人员”内。";

	/**
	 * Organization is the name of ctrl type bos_org, and Plant is org 11.
	 */
	private static final String PLANT = "删除失败，Organization“Plant”不在管理员“Organization管辖范围”内。";

	private static Map<String, Object> delete(long user, String entity, String plugin, String variables, String ids)
			throws Exception {
		// ur2 belongs to extra user 7 (Cid) and ur3 to Bob with org 11. Business-role rows 1 to 3
		// belong to users 5, 6 and 7. User-group row 3 has no dimension.
		return Runner.run("""
				{"user": %d, "entity": "%s", "operation": "delete", "plugins": ["%s"], "variables": {%s}, "data": %s,
				 "store": {
				  "perm_admingroup": [{"id": 1, "level": 1}, {"id": 2, "parent": {"id": 1}, "level": 2}],
				  "perm_useradmingroup": [{"id": 1, "user": {"id": 100}, "usergroup": {"id": 2}}, {"id": 2, "user": {"id": 1}, "usergroup": {"id": 1}}],
				  "perm_admingrouporg": [{"id": 1, "usergroup": {"id": 2}, "org": {"id": 10}}],
				  "perm_admingroupadduser": [{"id": 1, "usergroup": {"id": 2}, "user": {"id": 7}}],
				  "bos_user": [{"id": 5, "name": "Ann", "dpt": {"id": 10}}, {"id": 6, "name": "Bob", "dpt": {"id": 11}}, {"id": 7, "name": "Cid", "dpt": {"id": 11}}],
				  "bos_org": [{"id": 10, "name": "Sales"}, {"id": 11, "name": "Plant"}],
				  "perm_ctrltype": [{"id": 1, "number": "bos_org", "name": "Organization"}],
				  "perm_userrole_multype": [
				   {"id": "ur1", "user": {"id": 5}, "role": {"id": "r1"}, "itemclasstypefield": "bos_org", "itemclass": {"id": 10}},
				   {"id": "ur2", "user": {"id": 7}, "role": {"id": "r2"}, "itemclasstypefield": "bos_org", "itemclass": {"id": 10}},
				   {"id": "ur3", "user": {"id": 6}, "role": {"id": "r1"}, "itemclasstypefield": "bos_org", "itemclass": {"id": 11}}],
				  "perm_userbizrole": [{"id": 1, "user": {"id": 5}, "bizrole": {"id": 9}}, {"id": 2, "user": {"id": 6}, "bizrole": {"id": 9}}, {"id": 3, "user": {"id": 7}, "bizrole": {"id": 8}}],
				  "perm_usrgrprole": [{"id": 1, "usrgrpid": {"id": 40}, "role": {"id": "r1"}, "dimtype": "bos_org", "dimid": {"id": 10}},
				   {"id": 2, "usrgrpid": {"id": 41}, "role": {"id": "r1"}, "dimtype": "bos_org", "dimid": {"id": 11}},
				   {"id": 3, "usrgrpid": {"id": 42}, "role": {"id": "r1"}}]}}
				""".formatted(user, entity, PKG + plugin, variables, ids));
	}

	private static Map<String, Object> userRole(String variables, String ids) throws Exception {
		return delete(100, "perm_userrole_multype", "userrole.UserRoleDelOP", variables, ids);
	}

	private static Object ids(Map<String, Object> out) {
		return ((List<?>) out.get("rows")).stream().map(r -> ((Map<?, ?>) r).get("id")).toList();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> requests(Map<String, Object> out) {
		// Converts the requests node into plain lists and maps so they compare equal to Map.of
		// values.
		return new ObjectMapper().convertValue(out.get("requests"), List.class);
	}

	@SuppressWarnings("unchecked")
	private static Object deleted(Map<String, Object> out, String service, String map) {
		List<Map<String, Object>> requests = requests(out);
		assertEquals(1, requests.size());
		assertEquals(List.of(service, "afterDel"), List.of(requests.get(0).get("service"), requests.get(0).get("method")));
		return ((Map<String, Object>) requests.get(0).get("request")).get(map);
	}

	private static Map<String, Object> error(Object pk, String row, String message) {
		// billNo is "第n行", where n is the row's permPkRowNumMap index plus one.
		return Map.of("pk", pk, "billNo", row, "message", message);
	}

	@Test
	void userRoleDeleteWithinTheAdminsUsersAndOrgsRecordsTheSnapshot() throws Exception {
		// Ann is in dept 10 and Cid is extra user 7, so both rows are deleted. Each snapshot
		// records user, role, dimension type and dimension id.
		Map<String, Object> out = userRole("\"permPkRowNumMap\": \"{\\\"ur1\\\": 0, \\\"ur2\\\": 1}\"", "[{\"id\": \"ur1\"}, {\"id\": \"ur2\"}]");
		assertEquals(true, out.get("success"));
		assertEquals(List.of("ur3"), ids(out));
		assertEquals(Map.of("ur1", Map.of("userId", 5L, "roleId", "r1", "dimType", "bos_org", "dimId", 10L),
				"ur2", Map.of("userId", 7L, "roleId", "r2", "dimType", "bos_org", "dimId", 10L)),
				deleted(out, "UserRoleService", "delUserRoleDimMap"));
	}

	@Test
	void userRoleRefusesAUserOutOfScopeAndAnOrgOutOfRangeOnTheSameRow() throws Exception {
		// ur3 fails both the user check and the org check, so it draws two errors labelled row 5
		// from index 4. ur1 is still deleted and is the only key in the snapshot.
		Map<String, Object> out = userRole("\"permPkRowNumMap\": \"{\\\"ur1\\\": 0, \\\"ur3\\\": 4}\"", "[{\"id\": \"ur1\"}, {\"id\": \"ur3\"}]");
		assertEquals(false, out.get("success"));
		assertEquals(List.of(error("ur3", "第5行", BOB), error("ur3", "第5行", PLANT)), out.get("errors"));
		assertEquals(List.of("ur2", "ur3"), ids(out));
		assertEquals(List.of("ur1"), List.copyOf(((Map<?, ?>) deleted(out, "UserRoleService", "delUserRoleDimMap")).keySet()));
	}

	@Test
	void userRoleTakesTheAdminsScopeFromTheVariables() throws Exception {
		String rows = "\"permPkRowNumMap\": \"{\\\"ur1\\\": 0, \\\"ur3\\\": 1}\", ";
		String allOrgs = ", \"dimHasPermDimResultMap\": \"{\\\"bos_org\\\": {\\\"hasAllDimPerm\\\": true}}\"";
		// adminChargeUser_allUser "0" with user ids [6] limits the admin to Bob, so Ann's ur1 is
		// refused. dimHasPermDimResultMap grants every bos_org, so Bob's org 11 passes.
		Map<String, Object> out = userRole(rows + "\"adminChargeUser_allUser\": \"0\", \"adminChargeUser_userIDs\": \"[6]\"" + allOrgs,
				"[{\"id\": \"ur1\"}, {\"id\": \"ur3\"}]");
		assertEquals(List.of(error("ur1", "第1行", ANN)), out.get("errors"));
		assertEquals(List.of("ur1", "ur2"), ids(out));

		// With all users allowed and no all-org grant, ur3 fails on org 11. permCtrlTypeMap
		// supplies the ctrl type name Org used in the message.
		out = userRole(rows + "\"adminChargeUser_allUser\": \"1\", \"permCtrlTypeMap\": \"{\\\"bos_org\\\": {\\\"name\\\": \\\"Org\\\"}}\"",
				"[{\"id\": \"ur1\"}, {\"id\": \"ur3\"}]");
		assertEquals(List.of(error("ur3", "第2行", "删除失败，Org“Plant”不在管理员“Org管辖范围”内。")), out.get("errors"));
	}

	@Test
	void userBusiRoleDeleteRefusesOnlyTheUserOutOfScope() throws Exception {
		// Only Bob's row 2 is refused; rows 1 and 3 are deleted. The snapshot keys pks as strings.
		Map<String, Object> out = delete(100, "perm_userbizrole", "userbusirole.UserBusiRoleDelOP",
				"\"permPkRowNumMap\": \"{\\\"1\\\": 0, \\\"2\\\": 1, \\\"3\\\": 2}\"", "[{\"id\": 1}, {\"id\": 2}, {\"id\": 3}]");
		assertEquals(List.of(error(2L, "第2行", BOB)), out.get("errors"));
		assertEquals(List.of(2L), ids(out));
		assertEquals(Map.of("1", Map.of("userId", 5L, "busiRoleId", 9L), "3", Map.of("userId", 7L, "busiRoleId", 8L)),
				deleted(out, "UserBusiRoleService", "delUserBusiRoleMap"));
	}

	@Test
	void usrGrpRoleDeleteRefusesOnlyTheOrgOutOfRangeAndTheTopAdminDeletesAll() throws Exception {
		String variables = "\"permPkRowNumMap\": \"{\\\"1\\\": 0, \\\"2\\\": 1, \\\"3\\\": 2}\"";
		String all = "[{\"id\": 1}, {\"id\": 2}, {\"id\": 3}]";
		// Only row 2, whose dimension is org 11, is refused. Row 3 has no dimension and is deleted
		// with row 1.
		Map<String, Object> out = delete(100, "perm_usrgrprole", "usrgrprole.UsrGrpRoleDelOP", variables, all);
		assertEquals(List.of(error(2L, "第2行", PLANT)), out.get("errors"));
		assertEquals(List.of(2L), ids(out));
		assertEquals(Map.of("usrGrpId", 40L, "roleId", "r1", "dimType", "bos_org", "dimId", 10L),
				((Map<?, ?>) deleted(out, "UsrGrpRoleService", "delUsrGrpRoleDimMap")).get("1"));

		// Admin 1 is in group 1, which has level 1 and no parent. The same deletes of user-group
		// and business-role rows pass and leave no rows.
		for (String[] assignment : new String[][] { { "perm_usrgrprole", "usrgrprole.UsrGrpRoleDelOP" },
				{ "perm_userbizrole", "userbusirole.UserBusiRoleDelOP" } }) {
			out = delete(1, assignment[0], assignment[1], variables, all);
			assertEquals(true, out.get("success"));
			assertEquals(List.of(), ids(out));
		}
	}

	@Test
	void aDeleteWithoutRowNumbersFailsInTheValidator() throws Exception {
		// With no permPkRowNumMap, each validator fails with a single message naming its class.
		// Nothing is deleted and no request is sent.
		for (String[] assignment : new String[][] { { "perm_userrole_multype", "userrole.UserRoleDel", "\"ur1\"" },
				{ "perm_userbizrole", "userbusirole.UserBusiRoleDel", "1" }, { "perm_usrgrprole", "usrgrprole.UsrGrpRoleDel", "1" } }) {
			Map<String, Object> out = delete(100, assignment[0], assignment[1] + "OP", "", "[{\"id\": " + assignment[2] + "}]");
			// Drops the package part, so userrole.UserRoleDel gives UserRoleDelValidator.
			String validator = assignment[1].substring(assignment[1].indexOf('.') + 1) + "Validator";
			assertEquals(false, out.get("success"));
			List<?> errors = (List<?>) out.get("errors");
			assertEquals(1, errors.size());
			assertEquals(validator + ".validate error.", ((Map<?, ?>) errors.get(0)).get("message"));
			assertEquals(3, ((List<?>) out.get("rows")).size());
			assertEquals(List.of(), requests(out));
		}
	}
}
