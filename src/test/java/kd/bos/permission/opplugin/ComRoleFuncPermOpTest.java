/*
 * Exercises the perm_rolefuncperm save and delete validators for admin 100, who belongs to admin
 * group 10. run builds each spec from the shared STORE. saveError saves one row built from four
 * optional ids through ref and returns its first error message, or null when there is none. The
 * save tests cover the request for a held permission, how an import is logged, each refusal and
 * the flag that skips the checks. The delete test covers refusal by role.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.standin.Runner;

class ComRoleFuncPermOpTest {

	/**
	 * Group 10 created role r1 but not r2 and holds apps app1 and app2 but not app3. Its only
	 * function permission is View on gl_voucher in app1. Row f1 belongs to r1, and f2 and f3
	 * belong to r2.
	 */
	private static final String STORE = """
			{"perm_useradmingroup": [{"id": 1, "user": {"id": 100}, "usergroup": {"id": 10}}],
			 "perm_role": [{"id": "r1", "number": "R1", "createadmingrp": {"id": 10}}, {"id": "r2", "number": "R2", "createadmingrp": {"id": 20}}],
			 "bos_devportal_bizapp": [{"id": "app1", "number": "fi", "name": "Finance"}, {"id": "app2", "number": "hr", "name": "HR"},
			  {"id": "app3", "number": "crm"}],
			 "perm_admingroupapp": [{"id": 1, "usergroup": {"id": 10}, "app": {"id": "app1"}}, {"id": 2, "usergroup": {"id": 10}, "app": {"id": "app2"}}],
			 "bos_entityobject": [{"id": "gl_voucher", "name": "Voucher"}, {"id": "bd_material"}, {"id": "hr_emp", "name": "Employee"}],
			 "perm_permitem": [{"id": "p1", "number": "view", "name": "View"}, {"id": "p2", "number": "edit"}],
			 "perm_admingroupfunperm": [{"id": 1, "usergroup": {"id": 10}, "app": {"id": "app1"}, "entitynum": {"id": "gl_voucher"}, "permitem": {"id": "p1"}}],
			 "perm_rolefuncperm": [{"id": "f1", "role": {"id": "r1"}}, {"id": "f2", "role": {"id": "r2"}}, {"id": "f3", "role": {"id": "r2"}}]}
			""";

	private static Map<String, Object> run(String operation, String plugin, String variables, String data) throws Exception {
		return Runner.run("""
				{"user": 100, "settings": {"permLog": true}, "store": %s, "entity": "perm_rolefuncperm", "operation": "%s",
				 "plugins": ["kd.bos.permission.opplugin.validator.%s"], "variables": %s, "data": %s}
				""".formatted(STORE, operation, plugin, variables, data));
	}

	private static Object saveError(String role, String app, String entity, String permItem) throws Exception {
		// A null id becomes a JSON null, so each of the four parts can be left empty in turn.
		String row = "{\"role\": %s, \"bizapp\": %s, \"entity\": %s, \"permitem\": %s}".formatted(ref(role), ref(app), ref(entity), ref(permItem));
		List<?> errors = (List<?>) run("save", "save.comrole.ComRoleFuncPermSaveOp", "{}", "[" + row + "]").get("errors");
		return errors.isEmpty() ? null : ((Map<?, ?>) errors.get(0)).get("message");
	}

	private static String ref(String id) {
		// Every id here is a string, so it is quoted inside the reference.
		return id == null ? "null" : "{\"id\": \"" + id + "\"}";
	}

	@Test
	void saveOfAHeldPermissionGoesToTheService() throws Exception {
		// The row names no role, so role r1 is taken from stored row f1. Its app, entity and item
		// match what group 10 holds, so the save passes. The request carries r1's number R1 from
		// before the save, the f1 entry in the log and business type common_role_modify_save.
		Map<String, Object> out = run("save", "save.comrole.ComRoleFuncPermSaveOp", "{}",
				"[{\"id\": \"f1\", \"bizapp\": {\"id\": \"app1\"}, \"entity\": {\"id\": \"gl_voucher\"}, \"permitem\": {\"id\": \"p1\"}}]");
		assertEquals(true, out.get("success"));
		JsonNode req = ((JsonNode) out.get("requests")).get(0);
		assertEquals("ComRoleFuncPermService.afterMainEntitySave", req.get("service").asText() + "." + req.get("method").asText());
		assertEquals("R1|f1|common_role_modify_save", req.get("request").get("preComRoleBaseMap").get("r1").get("number").asText() + "|"
				+ req.get("request").get("permLogReq").get("preDataMap").get("r1").get(0).get("entryId").asText() + "|"
				+ req.get("request").get("permLogReq").get("busiType").asText());
	}

	@Test
	void anImportIsLoggedAsAnImportEvenWhenTheCallerNamedTheOp() throws Exception {
		// batchimport "true" makes the log record op importdata with its import button label, even
		// though permlog_op says save.
		Map<String, Object> out = run("save", "save.comrole.ComRoleFuncPermSaveOp", "{\"batchimport\": \"true\", \"permlog_op\": \"save\"}",
				"[{\"id\": \"f1\", \"bizapp\": {\"id\": \"app1\"}, \"entity\": {\"id\": \"gl_voucher\"}, \"permitem\": {\"id\": \"p1\"}}]");
		JsonNode log = ((JsonNode) out.get("requests")).get(0).get("request").get("permLogReq");
		assertEquals("importdata|引入数据", log.get("op").asText() + "|" + log.get("opbtn").asText());
	}

	@Test
	void saveRefusesEachMissingOrNotHeldPart() throws Exception {
		// Each call changes one part of an otherwise valid r1/app1/gl_voucher/p1 row. An unknown
		// app id such as app9 gets the same message as a null app.
		assertEquals("通用角色不存在。", saveError(null, "app1", "gl_voucher", "p1"));
		assertEquals("通用角色不存在。", saveError("r9", "app1", "gl_voucher", "p1"));
		assertEquals("应用不存在。", saveError("r1", null, "gl_voucher", "p1"));
		assertEquals("业务对象不存在。", saveError("r1", "app1", null, "p1"));
		assertEquals("权限项不存在。", saveError("r1", "app1", "gl_voucher", null));
		assertEquals("通用角色编码“R2”不在当前管理员管辖范围内。", saveError("r2", "app1", "gl_voucher", "p1"));
		assertEquals("应用不存在。", saveError("r1", "app9", "gl_voucher", "p1"));
		assertEquals("应用编码“crm”不在当前用户的管理员分组的应用范围内。", saveError("r1", "app3", "gl_voucher", "p1"));
		assertEquals("业务对象编码“nope”不存在。", saveError("r1", "app1", "nope", "p1"));
		assertEquals("权限项编码“p9”不存在。", saveError("r1", "app1", "gl_voucher", "p9"));
		// bd_material and edit both exist in the store, yet bd_material is refused under app fi
		// and edit under gl_voucher.
		assertEquals("应用编码“fi”下无业务对象编码“bd_material”。", saveError("r1", "app1", "bd_material", "p1"));
		assertEquals("业务对象编码“gl_voucher”下无权限项编码“edit”。", saveError("r1", "app1", "gl_voucher", "p2"));
		// app2 is held and Employee and View exist, but group 10 has no View on hr_emp. The
		// message therefore lists the missing permission after a CRLF as app name, entity name and
		// item name joined by hyphens.
		assertEquals("您没有以下权限：\r\nHR-Employee-View。", saveError("r1", "app2", "hr_emp", "p1"));
		// In a batch each row is checked on its own. The first row lacks an app, the second fails
		// only on role r2, and the messages keep row order.
		Map<String, Object> batch = run("save", "save.comrole.ComRoleFuncPermSaveOp", "{}", "[{\"role\": {\"id\": \"r1\"}}, {\"role\": {\"id\": \"r2\"},"
				+ " \"bizapp\": {\"id\": \"app1\"}, \"entity\": {\"id\": \"gl_voucher\"}, \"permitem\": {\"id\": \"p1\"}}]");
		assertEquals(List.of("应用不存在。", "通用角色编码“R2”不在当前管理员管辖范围内。"),
				((List<?>) batch.get("errors")).stream().map(e -> ((Map<?, ?>) e).get("message")).toList());
	}

	@Test
	void saveSkipsTheChecksWhenTheCallerAlreadyDidThem() throws Exception {
		// ALREADY_CHECKBUSIPARAM "1" lets row f2 save with no refusal, although it names no app,
		// entity or item and its role r2 is outside group 10's scope.
		Map<String, Object> out = run("save", "save.comrole.ComRoleFuncPermSaveOp", "{\"ALREADY_CHECKBUSIPARAM\": \"1\"}", "[{\"id\": \"f2\"}]");
		assertEquals(true, out.get("success"));
	}

	@Test
	void deleteRefusesEveryRowOfARoleTheAdminMayNotChange() throws Exception {
		// f2 and f3 both belong to r2, which group 10 did not create, so each draws its own error
		// and both stay while f1 is deleted. The request carries curAppNum devportal and business
		// type common_role_del.
		Map<String, Object> out = run("delete", "del.comrole.ComRoleFuncPermDelOp", "{}", "[{\"id\": \"f1\"}, {\"id\": \"f2\"}, {\"id\": \"f3\"}]");
		assertEquals(List.of(Map.of("pk", "f2", "message", "通用角色编码“R2”不在当前管理员管辖范围内。"),
				Map.of("pk", "f3", "message", "通用角色编码“R2”不在当前管理员管辖范围内。")), out.get("errors"));
		assertEquals(List.of(Map.of("id", "f2", "role", Map.of("id", "r2")), Map.of("id", "f3", "role", Map.of("id", "r2"))), out.get("rows"));
		JsonNode req = ((JsonNode) out.get("requests")).get(0);
		assertEquals("ComRoleFuncPermService.afterDel", req.get("service").asText() + "." + req.get("method").asText());
		assertEquals("devportal|common_role_del", req.get("request").get("curAppNum").asText() + "|"
				+ req.get("request").get("permLogReq").get("busiType").asText());
	}
}
