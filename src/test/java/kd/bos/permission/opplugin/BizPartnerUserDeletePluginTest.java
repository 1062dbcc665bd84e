/*
 * Runs the business partner user delete plugin on a store of partner user rows and their users,
 * and checks the errors, the rows left and the users left behind. Rows whose user lists partner 7
 * among its user types are refused, the administrator row is refused while another enabled row
 * stays, and deleting a row removes its user or trims the user's type.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.bos.standin.Store;

class BizPartnerUserDeletePluginTest {

	/**
	 * Message for row 25, whose user 9 lists partner 7 among its user types.
	 */
	private static final String ADMIN_USER = "Boss : 用户是管理员，不能删除关联的人员基础资料。";

	/** Partner 7: admin 21 (Ann), 22 (Cy, who also has partner 8's row 31), 23 (Dee), 24 (Eve, disabled) and 25 (Boss), both administrator users. */
	private static Map<String, Object> delete(String data) throws Exception {
		return Runner.run("""
				{"user": 100,
				 "store": {
				  "bos_user": [{"id": 5}, {"id": 9, "usertypes": [{"fbasedataid": {"id": 7}}]}, {"id": 15, "usertype": "2,3"},
				   {"id": 16}, {"id": 17, "usertypes": [{"fbasedataid": {"id": 7}}]}],
				  "bos_bizpartneruser": [
				   {"id": 21, "bizpartner": {"id": 7}, "user": {"id": 5, "name": "Ann"}, "isadmin": true, "enable": "1"},
				   {"id": 22, "bizpartner": {"id": 7}, "user": {"id": 15, "name": "Cy"}, "usertype": "2", "isadmin": false, "enable": "0"},
				   {"id": 23, "bizpartner": {"id": 7}, "user": {"id": 16, "name": "Dee"}, "isadmin": false, "enable": "1"},
				   {"id": 24, "bizpartner": {"id": 7}, "user": {"id": 17, "name": "Eve"}, "isadmin": false, "enable": "0"},
				   {"id": 25, "bizpartner": {"id": 7}, "user": {"id": 9, "name": "Boss"}, "isadmin": false, "enable": "0"},
				   {"id": 31, "bizpartner": {"id": 8}, "user": {"id": 15, "name": "Cy"}, "usertype": "3", "isadmin": true, "enable": "1"}]},
				 "entity": "bos_bizpartneruser", "operation": "delete",
				 "plugins": ["kd.bos.permission.opplugin.BizPartnerUserDeletePlugin"],
				 "data": %s}
				""".formatted(data));
	}

	private static List<Object> ids(Map<String, Object> out) {
		return ((List<?>) out.get("rows")).stream().map(r -> ((Map<?, ?>) r).get("id")).collect(Collectors.toList());
	}

	@Test
	void deletesUnusedUsersKeepsUsedOnesAndHandsTheAdminOver() throws Exception {
		Map<String, Object> out = delete("[{\"id\": 21}, {\"id\": 22}, {\"id\": 23}, {\"id\": 25}]");
		// Only row 25 is refused; rows 21, 22 and 23 go, row 24, first of those left, becomes
		// administrator, users 5 and 16 are removed, user 15 keeps only type 3 for its partner 8
		// row, and user 9 stays.
		assertEquals(List.of(Map.of("pk", 25L, "message", ADMIN_USER)), out.get("errors"));
		assertEquals(List.of(24L, 25L, 31L), ids(out));
		assertEquals(true, ((Map<?, ?>) ((List<?>) out.get("rows")).get(0)).get("isadmin"));
		assertNull(Store.find("bos_user", 5L));
		assertNull(Store.find("bos_user", 16L));
		assertEquals("3", Store.find("bos_user", 15L).get("usertype"));
		assertEquals(9L, Store.find("bos_user", 9L).getPkValue());
	}

	@Test
	void cancelsWhenNoRowIsLeftAndReportsOnce() throws Exception {
		Map<String, Object> out = delete("[{\"id\": 25}]");
		assertEquals(false, out.get("success"));
		assertEquals(List.of(Map.of("pk", 25L, "message", ADMIN_USER)), out.get("errors"));
		// Refusing the only submitted row fails the whole run and keeps all six rows.
		assertEquals(6, ids(out).size());
	}

	@Test
	void deletesARowWithoutAUserAndReportsEachRowWhoseUserStays() throws Exception {
		// Row 23 is submitted with no user, yet it is deleted; errors are compared as a set.
		Map<String, Object> out = delete("[{\"id\": 23, \"user\": null}, {\"id\": 24}, {\"id\": 25}]");
		assertEquals(Set.of(Map.of("pk", 24L, "message", "Eve : 用户是管理员，不能删除关联的人员基础资料。"), Map.of("pk", 25L, "message", ADMIN_USER)),
				Set.copyOf((List<?>) out.get("errors")));
		assertEquals(List.of(21L, 22L, 24L, 25L, 31L), ids(out));
	}

	@Test
	void refusesTheAdminWhileAnotherUsersRowIsEnabled() throws Exception {
		// Enabled row 23 stays in partner 7 here, so administrator row 21 is refused while 22
		// goes; in the first case, with 23 deleted too, 21 went and 24 took over.
		Map<String, Object> out = delete("[{\"id\": 21}, {\"id\": 22}]");
		assertEquals(List.of(Map.of("pk", 21L, "message", "Ann：delete失败。当前用户是商务伙伴的管理员，请先移交给商务伙伴的其他用户。")),
				out.get("errors"));
		assertEquals(List.of(21L, 23L, 24L, 25L, 31L), ids(out));
	}
}
