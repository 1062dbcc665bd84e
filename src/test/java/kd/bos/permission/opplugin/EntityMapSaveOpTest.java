/*
 * Saves a single perm_entitymap row with number M1 through Runner.run with no store. The test
 * checks that the run succeeds and that the row comes back with id 1.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

class EntityMapSaveOpTest {

	@Test
	void savesANewEntityMap() throws Exception {
		Map<String, Object> out = Runner.run("""
				{"user": 100, "entity": "perm_entitymap", "operation": "save",
				 "plugins": ["kd.bos.permission.opplugin.EntityMapSaveOp"],
				 "data": [{"number": "M1"}]}
				""");
		assertEquals(true, out.get("success"));
		assertEquals(List.of(Map.of("id", 1L, "number", "M1")), out.get("rows"));
	}
}
