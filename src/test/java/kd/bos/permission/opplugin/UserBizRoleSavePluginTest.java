/*
 * Saves a changed biz role on stored row 3 through UserBizRoleSavePlugin and checks that the row
 * ends with bizrole 10 and user 5 untouched, so the plug-in adds no error or change of its own.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

class UserBizRoleSavePluginTest {

	@Test
	void saveGoesThroughWithNoEffectOfItsOwn() throws Exception {
		Map<String, Object> out = Runner.run("""
				{"user": 100, "store": {"perm_userbizrole": [{"id": 3, "user": {"id": 5}, "bizrole": {"id": 9}}]},
				 "entity": "perm_userbizrole", "operation": "save",
				 "plugins": ["kd.bos.permission.opplugin.UserBizRoleSavePlugin"],
				 "data": [{"id": 3, "bizrole": {"id": 10}}]}
				""");
		assertEquals(true, out.get("success"));
		// User 5 comes from the store, since the data row sends only bizrole.
		assertEquals(List.of(Map.of("id", 3L, "user", Map.of("id", 5L), "bizrole", Map.of("id", 10L))), out.get("rows"));
	}
}
