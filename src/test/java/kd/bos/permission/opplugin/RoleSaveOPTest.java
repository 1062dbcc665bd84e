/*
 * Drives RoleSaveOP through Runner on a fixed permission store in which the current user 100
 * administers group 10. It checks which roles the save refuses and what it passes on in its first
 * recorded request. Each test passes its own operation variables and rows to save. The assertions
 * read the errors list, the request's role ids, the function permissions to add, the admin group
 * links to add or drop, and the permission log payload.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.standin.Runner;

class RoleSaveOPTest {

	/**
	 * Group 11 sits below group 10, and group 20 is a separate level-1 group, so roles r3 and r5
	 * fall in user 100's range and r2 does not; the app number fi belongs to app1 in cloud c1.
	 */
	private static Map<String, Object> save(String variables, String data) throws Exception {
		// The variables and data are spliced in as written, so each argument must already be valid
		// JSON.
		return Runner.run("""
				{"user": 100, "settings": {"permLog": true},
				 "store": {"perm_useradmingroup": [{"id": 1, "user": {"id": 100}, "usergroup": {"id": 10}}],
				  "perm_role": [{"id": "r1", "number": "R1", "usescope": "2", "createadmingrp": {"id": 30}},
				   {"id": "r2", "number": "R2", "createadmingrp": {"id": 20}}, {"id": "r3", "number": "R3", "createadmingrp": {"id": 10}},
				   {"id": "r5", "number": "R5", "createadmingrp": {"id": 11}}],
				  "perm_admingroup": [{"id": 10, "level": 1}, {"id": 11, "level": 2, "parent": {"id": 10}}, {"id": 20, "level": 1}],
				  "perm_admingrouprole": [{"id": "e1", "role": {"id": "r1"}, "admingroup": {"id": 10}}],
				  "bos_devportal_bizapp": [{"id": "app1", "number": "fi", "bizcloud": {"id": "c1"}}]},
				 "entity": "perm_role", "operation": "save", "plugins": ["kd.bos.permission.opplugin.RoleSaveOP"],
				 "variables": %s, "data": %s}
				""".formatted(variables, data));
	}

	/**
	 * Collects the array items as text, so ids compare alike whether they were sent as numbers or
	 * as strings.
	 */
	private static Set<String> texts(JsonNode array) {
		Set<String> texts = new HashSet<>();
		array.forEach(t -> texts.add(t.asText()));
		return texts;
	}

	@Test
	void savesTheRolesTheAdminMayChangeWithTheirFunctionPermissionsAndAdminGroups() throws Exception {
		// R4 comes without an id; the link to group 12 carries its own entry id e9, while the link
		// to group 10 carries none.
		Map<String, Object> out = save("{\"ENTSAVE_PERMLOG\": \"1\", \"permlog_op\": \"save\", \"currbizappid\": \"fi\"}", """
				[{"id": "r1", "name": "Clerk",
				  "entry_assign_admingrp": [{"admingrp": {"id": 10}, "rolemodifiable": true}, {"admingrp": {"id": 12}, "admgrp_entryid": "e9"}],
				  "import_entry_funcperm": [{"import_cloud": {"number": "FIN"}, "import_app": {"id": "app1"},
				   "import_ent": {"number": "gl_voucher"}, "import_permitem": {"id": "p1"}}]},
				 {"id": "r2", "name": "Auditor"}, {"number": "R4", "usescope": "2"}]
				""");
		// Only r2, created by group 20, is refused; r1 and the new R4 go through.
		assertEquals(List.of(Map.of("pk", "r2", "message", "通用角色编码“R2”不在当前管理员管辖范围内。")), out.get("errors"));
		JsonNode req = ((JsonNode) out.get("requests")).get(0).get("request");
		// The "1" is R4, the only accepted row sent without an id of its own.
		assertEquals(Set.of("1", "r1"), texts(req.get("mainIdSet")));
		assertEquals("{\"r1\":[{\"roleId\":\"r1\",\"roleNumber\":null,\"entryId\":null,\"cloudNumber\":\"FIN\",\"appId\":\"app1\","
				+ "\"entityNumber\":\"gl_voucher\",\"permItemId\":\"p1\"}]}", req.get("willAddFuncPermMap").toString());
		assertEquals(2, req.get("willAddAdmGrpMap").get("r1").size());
		for (JsonNode grp : req.get("willAddAdmGrpMap").get("r1")) {
			// Group 10 takes entry id e1 from the stored perm_admingrouprole row that links it to
			// r1; group 12 keeps the e9 it was sent with.
			assertEquals(grp.get("adminGroupId").asText().equals("10") ? "e1" : "e9", grp.get("entryId").asText());
		}
		assertEquals("[]", req.get("willDelAdmGroupRoleIdSet").toString());
		JsonNode log = req.get("permLogReq");
		// currbizappid fi is looked up as app1 of cloud c1, op comes from permlog_op, and the
		// pre-save snapshot holds r1's stored number R1.
		assertEquals("app1|c1|save|R1", log.get("appId").asText() + "|" + log.get("cloudId").asText() + "|"
				+ log.get("op").asText() + "|" + log.get("preDataMap").get("r1").get("number").asText());
	}

	@Test
	void batchImportLogsAsAnImportAndAnotherScopeDropsTheAdminGroups() throws Exception {
		// willDelAdmGroupRoleIdSet arrives as a JSON array held inside a string variable.
		Map<String, Object> out = save("{\"batchimport\": \"true\", \"currbizappid\": \"fi\", \"willDelAdmGroupRoleIdSet\": \"[\\\"r9\\\"]\"}",
				"[{\"id\": \"r3\", \"usescope\": \"1\", \"entry_assign_admingrp\": [{\"admingrp\": {\"id\": 10}}]}]");
		JsonNode req = ((JsonNode) out.get("requests")).get(0).get("request");
		assertEquals(true, out.get("success"));
		// r9 comes from the variable, and r3 joins it because its scope is 1 rather than 2, which
		// is also why its group 10 entry is not added.
		assertEquals(Set.of("r3", "r9"), texts(req.get("willDelAdmGroupRoleIdSet")));
		assertEquals("{}", req.get("willAddAdmGrpMap").toString());
		JsonNode log = req.get("permLogReq");
		// With batchimport set, the log names the import plug-in's save and the import button, not
		// a permlog_op value.
		assertEquals("importdata|引入数据|kd.bos.permission.formplugin.plugin.impexp.imp.RoleAndFuncImportPlugin.save",
				log.get("op").asText() + "|" + log.get("opbtn").asText() + "|" + log.get("interfaceMethod").asText());
	}

	@Test
	void aRoleAGroupBelowTheAdminsCreatedMayBeChangedButNotOneOfASiblingGroup() throws Exception {
		// r5's creator group 11 has parent 10, the admin's own group; r2's group 20 is a separate
		// level-1 group.
		Map<String, Object> out = save("{}", "[{\"id\": \"r5\", \"name\": \"Buyer\"}, {\"id\": \"r2\", \"name\": \"Auditor\"}]");
		assertEquals(List.of(Map.of("pk", "r2", "message", "通用角色编码“R2”不在当前管理员管辖范围内。")), out.get("errors"));
		assertEquals(Set.of("r5"), texts(((JsonNode) out.get("requests")).get(0).get("request").get("mainIdSet")));
	}
}
