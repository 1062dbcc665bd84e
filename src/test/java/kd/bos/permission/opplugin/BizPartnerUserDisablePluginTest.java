/*
 * Drives the bos_bizpartneruser disable operation through Runner.run. The store holds four
 * partner-user rows and three enabled users. The test checks the returned rows, the bos_user
 * enable flags and the per-row errors. disable wraps the given selection into the fixed run spec,
 * and row reads a returned row by position, so indexes 0 to 3 stand for rows 41 to 44 in seed
 * order.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.bos.standin.Store;

class BizPartnerUserDisablePluginTest {

	/** Ann has rows 41 (admin) and 42 under partner 7; partner 8 has Dee's row 43 and admin 44 (Eve). */
	private static Map<String, Object> disable(String data) throws Exception {
		return Runner.run("""
				{"user": 100,
				 "store": {
				  "bos_user": [{"id": 5, "enable": "1"}, {"id": 16, "enable": "1"}, {"id": 17, "enable": "1"}],
				  "bos_bizpartneruser": [
				   {"id": 41, "bizpartner": {"id": 7}, "user": {"id": 5, "name": "Ann"}, "isadmin": true, "enable": "1"},
				   {"id": 42, "bizpartner": {"id": 7}, "user": {"id": 5, "name": "Ann"}, "isadmin": false, "enable": "1"},
				   {"id": 43, "bizpartner": {"id": 8}, "user": {"id": 16, "name": "Dee"}, "isadmin": false, "enable": "1"},
				   {"id": 44, "bizpartner": {"id": 8}, "user": {"id": 17, "name": "Eve"}, "isadmin": true, "enable": "1"}]},
				 "entity": "bos_bizpartneruser", "operation": "disable",
				 "plugins": ["kd.bos.permission.opplugin.BizPartnerUserDisablePlugin"],
				 "data": %s}
				""".formatted(data));
	}

	private static Map<?, ?> row(Map<String, Object> out, int i) {
		return (Map<?, ?>) ((List<?>) out.get("rows")).get(i);
	}

	@Test
	void disablesHandsTheAdminOverAndDisablesUsersWithNoEnabledRowLeft() throws Exception {
		// Row 41 is Ann's admin row, and she still has row 42 under partner 7, so the admin flag
		// moves to 42 and user 5 stays enabled. Dee's row 43 is her only row, so disabling it also
		// disables user 16.
		Map<String, Object> out = disable("[{\"id\": 41}, {\"id\": 43}]");
		assertEquals(true, out.get("success"));
		// The disabler field is expected to hold the spec's operating user 100 as a Long.
		assertEquals(List.of(false, "0", 100L), List.of(row(out, 0).get("isadmin"), row(out, 0).get("enable"), row(out, 0).get("disabler")));
		assertEquals(List.of(true, "1"), List.of(row(out, 1).get("isadmin"), row(out, 1).get("enable")));
		assertEquals(List.of(false, "0"), List.of(row(out, 2).get("isadmin"), row(out, 2).get("enable")));
		assertEquals(true, row(out, 3).get("isadmin"));
		assertEquals("1", Store.find("bos_user", 5L).get("enable"));
		assertEquals("0", Store.find("bos_user", 16L).get("enable"));
	}

	@Test
	void refusesTheAdminWhileAnotherUsersRowIsEnabled() throws Exception {
		// Row 44 is partner 8's admin while Dee's row 43, belonging to another user, is still
		// enabled, so the disable is refused. The error is keyed by pk 44, its message starts with
		// the name Eve, and the row keeps enable "1".
		Map<String, Object> out = disable("[{\"id\": 44}]");
		assertEquals(List.of(Map.of("pk", 44L, "message", "Eve：disable失败。当前用户是商务伙伴的管理员，请先移交给商务伙伴的其他用户。")),
				out.get("errors"));
		assertEquals("1", row(out, 3).get("enable"));
	}
}
