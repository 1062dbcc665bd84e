/*
 * Checks that SkipMutexHelperValidatePlugin, when role 3 is disabled, lets the operation succeed
 * and leaves ignoreValidation set to "true" as its only operation variable.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

class SkipMutexHelperValidatePluginTest {

	@Test
	void setsIgnoreValidationForTheOperation() throws Exception {
		Map<String, Object> out = Runner.run("""
				{"user": 100, "store": {"perm_role": [{"id": 3, "enable": "1"}]},
				 "entity": "perm_role", "operation": "disable",
				 "plugins": ["kd.bos.permission.opplugin.SkipMutexHelperValidatePlugin"],
				 "data": [{"id": 3}]}
				""");
		assertEquals(true, out.get("success"));
		// No variables go in, so an exact match shows that the plug-in added this one.
		assertEquals(Map.of("ignoreValidation", "true"), out.get("variables"));
	}
}
