/*
 * Runs perm_bizrole save and delete with permission logging on, and checks the service request
 * each operation sends. run places the operation and the validator class in one spec. Its
 * variables ask for a log of business type busirole_role_save under app number scm, and the stored
 * app maps scm to app1 in cloud c2. Each test reads the first request and checks its service and
 * method, the id set, and the log request built from the stored row's before image.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.standin.Runner;

class BusiRoleOPTest {

	private static Map<String, Object> run(String operation, String plugin, String data) throws Exception {
		return Runner.run("""
				{"user": 100, "settings": {"permLog": true},
				 "store": {"perm_bizrole": [{"id": 7, "number": "BR7"}, {"id": 8, "number": "BR8"}],
				  "bos_devportal_bizapp": [{"id": "app1", "number": "scm", "bizcloud": {"id": "c2"}}],
				  "perm_logbusitype": [{"id": 1, "number": "busirole_role_save", "name": "Business role saved"}]},
				 "entity": "perm_bizrole", "operation": "%s", "plugins": ["kd.bos.permission.opplugin.validator.%s"],
				 "variables": {"ENTSAVE_PERMLOG": "1", "permlog_busitype": "busirole_role_save", "currbizappid": "scm"},
				 "data": %s}
				""".formatted(operation, plugin, data));
	}

	@Test
	void saveSendsTheIdsTheBeforeImageAndTheLogRequest() throws Exception {
		// Saving row 7 with number B7 sends id 7 as a string. The before image still holds the
		// stored BR7, and busiFrom is the name of the stored log business type.
		Map<String, Object> out = run("save", "save.busirole.BusiRoleSaveOP", "[{\"id\": 7, \"number\": \"B7\"}]");
		JsonNode req = ((JsonNode) out.get("requests")).get(0);
		assertEquals("BusiRoleService.afterMainEntitySave", req.get("service").asText() + "." + req.get("method").asText());
		assertEquals("[\"7\"]", req.get("request").get("mainIdSet").toString());
		JsonNode log = req.get("request").get("permLogReq");
		assertEquals("Business role saved|app1|c2|BR7", log.get("busiFrom").asText() + "|" + log.get("appId").asText() + "|"
				+ log.get("cloudId").asText() + "|" + log.get("preDataMap").get("7").get("number").asText());
	}

	@Test
	void deleteSendsTheIdsTheBeforeImageAndTheLogRequest() throws Exception {
		// Row 7 is removed and row 8 stays. The log records op delete with its button label and
		// BR7 as the before image.
		Map<String, Object> out = run("delete", "del.busirole.BusiRoleDelOP", "[{\"id\": 7}]");
		assertEquals(List.of(Map.of("id", 8L, "number", "BR8")), out.get("rows"));
		JsonNode req = ((JsonNode) out.get("requests")).get(0);
		assertEquals("BusiRoleService.afterDel", req.get("service").asText() + "." + req.get("method").asText());
		assertEquals("[\"7\"]", req.get("request").get("mainIdSet").toString());
		JsonNode log = req.get("request").get("permLogReq");
		assertEquals("delete|删除|BR7", log.get("op").asText() + "|" + log.get("opbtn").asText() + "|"
				+ log.get("preDataMap").get("7").get("number").asText());
		// The delete also sets ignorerefentityids to the two user-role entities.
		assertEquals("perm_userrole,perm_userrole_multype", ((Map<?, ?>) out.get("variables")).get("ignorerefentityids"));
	}
}
