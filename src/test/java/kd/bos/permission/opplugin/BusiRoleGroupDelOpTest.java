/*
 * Deletes perm_bizrolegroup rows through Runner.run. The store holds groups 5 and 8, and the sql
 * list adds two t_perm_bizrole rows, both in group 8. The tests check which group is refused, that
 * two role rows give a single error, and that a row with id 0 is passed over.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

class BusiRoleGroupDelOpTest {

	private static final String IN_USE = "当前“业务角色分组”或其下级分组中存在“业务角色”，不允许删除。";

	private static Map<String, Object> delete(String data) throws Exception {
		return Runner.run("""
				{"user": 100,
				 "store": {"perm_bizrolegroup": [{"id": 5, "number": "A"}, {"id": 8, "number": "B"}]},
				 "sql": ["insert into t_perm_bizrole (fgroupid) values (8)", "insert into t_perm_bizrole (fgroupid) values (8)"],
				 "entity": "perm_bizrolegroup", "operation": "delete",
				 "plugins": ["kd.bos.permission.opplugin.BusiRoleGroupDelOp"],
				 "data": %s}
				""".formatted(data));
	}

	@Test
	void deletesAGroupNoBusinessRoleNames() throws Exception {
		// No role row uses group 5, so it is removed and only group 8 remains.
		Map<String, Object> out = delete("[{\"id\": 5}]");
		assertEquals(true, out.get("success"));
		assertEquals(List.of(Map.of("id", 8L, "number", "B")), out.get("rows"));
	}

	@Test
	void refusesOnlyTheGroupInUseOnceAndSkipsUnsavedRows() throws Exception {
		// Group 8 holds two role rows yet draws one error. Group 5 is still deleted though the run
		// fails, and the id 0 row draws no error.
		Map<String, Object> out = delete("[{\"id\": 5}, {\"id\": 8}, {\"id\": 0}]");
		assertEquals(false, out.get("success"));
		assertEquals(List.of(Map.of("pk", 8L, "message", IN_USE)), out.get("errors"));
		assertEquals(List.of(Map.of("id", 8L, "number", "B")), out.get("rows"));
	}

	@Test
	void unsavedRowAloneQueriesAnEmptyListAndPasses() throws Exception {
		// A lone row with id 0 leaves nothing to look up, so the run succeeds with no errors and
		// both groups stay.
		Map<String, Object> out = delete("[{\"id\": 0}]");
		assertEquals(true, out.get("success"));
		assertTrue(((List<?>) out.get("errors")).isEmpty());
		assertEquals(2, ((List<?>) out.get("rows")).size());
	}
}
