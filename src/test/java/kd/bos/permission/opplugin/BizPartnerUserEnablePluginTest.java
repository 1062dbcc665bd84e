/*
 * Runs the bos_bizpartneruser enable operation on three partners whose admin rows start disabled
 * (7 and 9) or enabled (8). It checks the row states, the bos_user flag and the first error.
 * states turns each returned row into an "isadmin:enable" string so a partner's rows can be
 * compared as a subList. error pulls the pk and message of the first error into a list. Row 53
 * points at user 18, which bos_user lacks, so any run that selects it yields GONE with a null pk.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.bos.standin.Store;

class BizPartnerUserEnablePluginTest {

	/**
	 * Expected message when a row's user 18 cannot be found; it comes with no pk.
	 */
	private static final String GONE = "用户18不存在。";

	/**
	 * Partner 7: disabled admin 51 and rows 52 (Dee, disabled user) and 53 (user 18, not stored);
	 * partner 8: enabled admin 61 and row 62; partner 9: disabled admin 71 and row 72.
	 */
	private static Map<String, Object> enable(String data) throws Exception {
		return Runner.run("""
				{"user": 100,
				 "store": {
				  "bos_user": [{"id": 5, "enable": "0"}, {"id": 16, "enable": "0"}],
				  "bos_bizpartneruser": [
				   {"id": 51, "bizpartner": {"id": 7}, "user": {"id": 5}, "isadmin": true, "enable": "0"},
				   {"id": 52, "bizpartner": {"id": 7}, "user": {"id": 16, "enable": "0"}, "isadmin": false, "enable": "0"},
				   {"id": 53, "bizpartner": {"id": 7}, "user": {"id": 18, "enable": "0"}, "isadmin": false, "enable": "0"},
				   {"id": 61, "bizpartner": {"id": 8}, "user": {"id": 5}, "isadmin": true, "enable": "1"},
				   {"id": 62, "bizpartner": {"id": 8}, "user": {"id": 5}, "isadmin": false, "enable": "0"},
				   {"id": 71, "bizpartner": {"id": 9}, "user": {"id": 5}, "isadmin": true, "enable": "0"},
				   {"id": 72, "bizpartner": {"id": 9}, "user": {"id": 5}, "isadmin": false, "enable": "0"}]},
				 "entity": "bos_bizpartneruser", "operation": "enable",
				 "plugins": ["kd.bos.permission.opplugin.BizPartnerUserEnablePlugin"],
				 "data": %s}
				""".formatted(data));
	}

	/** isadmin and enable of each stored row, in order. */
	private static List<Object> states(Map<String, Object> out) {
		return ((List<?>) out.get("rows")).stream().map(r -> ((Map<?, ?>) r).get("isadmin") + ":" + ((Map<?, ?>) r).get("enable"))
				.collect(Collectors.toList());
	}

	private static List<Object> error(Map<String, Object> out) {
		Map<?, ?> error = (Map<?, ?>) ((List<?>) out.get("errors")).get(0);
		return Arrays.asList(error.get("pk"), error.get("message"));
	}

	@Test
	void enablesHandsTheDisabledAdminOverAndDropsRowsWhoseUserFails() throws Exception {
		// Row 53 fails on its missing user and stays "false:0". Row 52 becomes enabled and takes
		// over the admin flag from the disabled admin 51, and its user 16 is enabled as well.
		Map<String, Object> out = enable("[{\"id\": 52}, {\"id\": 53}]");
		assertEquals(Arrays.asList(null, GONE), error(out));
		assertEquals(Arrays.asList("false:0", "true:1", "false:0"), states(out).subList(0, 3));
		assertEquals("1", Store.find("bos_user", 16L).get("enable"));
	}

	@Test
	void keepsAnEnabledOrSelectedAdminAndCancelsWhenNoRowIsLeft() throws Exception {
		// Partner 8 already has an enabled admin 61, so 62 is only enabled. Partner 9's disabled
		// admin 71 is itself selected, so it keeps the flag and 72 is only enabled. Indexes 3 to 6
		// are rows 61, 62, 71 and 72.
		Map<String, Object> out = enable("[{\"id\": 62}, {\"id\": 72}, {\"id\": 71}]");
		assertEquals(true, out.get("success"));
		assertEquals(Arrays.asList("true:1", "false:1", "true:1", "false:1"), states(out).subList(3, 7));
		// With 53 as the only selected row and its user missing, nothing is left to enable. The
		// whole run reports failure and row 53 at index 2 is unchanged.
		out = enable("[{\"id\": 53}]");
		assertEquals(false, out.get("success"));
		assertEquals(Arrays.asList(null, GONE), error(out));
		assertEquals("false:0", states(out).get(2));
	}
}
