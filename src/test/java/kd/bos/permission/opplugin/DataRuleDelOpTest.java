/*
 * Deletes perm_datarule rows through Runner.run. The store holds six rules, and t_perm_datarule
 * marks rule 1 disabled and rules 2 to 6 enabled. The store also holds the user, org, app, entity,
 * item and role that the messages name. Each test adds its own assignment rows through the sql
 * argument and checks the errors, the remaining rule ids and the variables set. The reference
 * messages trace a path from user or role through app and entity to a permission item or property,
 * named from the store and the metadata.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

class DataRuleDelOpTest {

	/**
	 * Value expected in ignorerefentityids, which lists the rule and rule-assignment entities.
	 */
	private static final String IGNORED = "perm_userdatarules,perm_roledatarules,perm_datarules,perm_datarule,perm_userovralldr,perm_roledatarule,perm_roledatarule_prop";

	/**
	 * Shared head of a user-assignment path: user 7 under org 11, app1 and sal_order. The org part
	 * uses the bos_org metadata name.
	 */
	private static final String USER_PATH = "用户分配数据规则下存在引用。引用路径：[用户(Ann) - Organization(O1,Head office) - 应用(sal,Sales) - 实体(sal_order,Sales order) - ";

	/**
	 * Follows the rule number, so the full head reads, for example, DR3 plus this text.
	 */
	private static final String ROLE_REF = "：存在引用不能被删除，该“数据规则方案”被通用角色（编码：R001）所引用。";

	private static final String ROLE_PATH = "角色(R001,Clerk) - 应用(sal,Sales) - 实体(sal_order,Sales order) - ";

	private static Map<String, Object> delete(String settings, String sql, String data) throws Exception {
		// sql is placed after the enable-flag insert inside the JSON array, so it must be zero or
		// more quoted statements, each preceded by a comma.
		return Runner.run("""
				{"user": 100,
				 "store": {"perm_datarule": [{"id": 1, "number": "DR1"}, {"id": 2, "number": "DR2"}, {"id": 3, "number": "DR3"},
				                             {"id": 4, "number": "DR4"}, {"id": 5, "number": "DR5"}, {"id": 6, "number": "DR6"}],
				  "bos_user": [{"id": 7, "name": "Ann"}],
				  "bos_org": [{"id": 11, "number": "O1", "name": "Head office"}],
				  "bos_devportal_bizapp": [{"id": "app1", "number": "sal", "name": "Sales"}],
				  "bos_entityobject": [{"id": "sal_order", "number": "sal_order", "name": "Sales order"}],
				  "perm_permitem": [{"id": "pi1", "number": "view", "name": "View"}],
				  "perm_role": [{"id": "r1", "number": "R001", "name": "Clerk"}]},
				 "sql": ["insert into t_perm_datarule (fid, fenable) values (1, '0'), (2, '1'), (3, '1'), (4, '1'), (5, '1'), (6, '1')", %s],
				 "entity": "perm_datarule", "operation": "delete",
				 "plugins": ["kd.bos.permission.opplugin.DataRuleDelOp"],
				 "settings": %s,
				 "metadata": {"bos_org": {"name": "Organization"}, "sal_order": {"name": "Sales order", "properties": {"customer": "Customer"}}},
				 "data": %s}
				""".formatted(sql, settings, data));
	}

	private static List<Object> ids(Map<String, Object> out) {
		List<Object> ids = new ArrayList<>();
		((List<?>) out.get("rows")).forEach(row -> ids.add(((Map<?, ?>) row).get("id")));
		return ids;
	}

	@Test
	void deletesAnUnreferencedRuleAndLeavesTheRuleTablesOutOfTheReferenceCheck() throws Exception {
		// Role r1 references rule 3, but only rule 4 is deleted, so it goes through. The ignored
		// entity list is the only variable set.
		Map<String, Object> out = delete("{}", "\"insert into t_perm_roledatarule values ('r1', 'app1', 'sal_order', 'pi1', 3)\"",
				"[{\"id\": 4}]");
		assertEquals(true, out.get("success"));
		assertEquals(List.of(1L, 2L, 3L, 5L, 6L), ids(out));
		assertEquals(Map.of("ignorerefentityids", IGNORED), out.get("variables"));
	}

	@Test
	void refusesDisabledRulesOnceAndRulesAUserAssignmentReferences() throws Exception {
		// User 7 references rules 1 and 2. User 8, who is not in bos_user, references rule 4. User
		// 7 also references rule 5 by property customer and rule 6 by property gone.
		Map<String, Object> out = delete("{}", """
				"insert into t_perm_userdatarule values (7, 11, 'bos_org', 'app1', 'sal_order', 'pi1', 1), (7, 11, 'bos_org', 'app1', 'sal_order', 'pi1', 2)",
				"insert into t_perm_userdatarule values (8, 11, 'bos_org', 'app1', 'sal_order', 'pi1', 4)",
				"insert into t_perm_userdatarule_prop values (7, 11, 'bos_org', 'app1', 'sal_order', 'customer', 5)",
				"insert into t_perm_userdatarule_prop values (7, 11, 'bos_org', 'app1', 'sal_order', 'gone', 6)"
				""", "[{\"id\": 1}, {\"id\": 2}, {\"id\": 4}, {\"id\": 5}, {\"id\": 6}, {\"id\": 0}]");
		// Rule 1 is refused once, for being disabled, although user 7 also references it. Rule 2's
		// path ends at item View and rule 5's at property Customer, and the id 0 row draws
		// nothing.
		assertEquals(List.of(
				Map.of("pk", 1L, "message", "删除失败，“禁用”状态的“数据规则方案”不允许删除。"),
				Map.of("pk", 2L, "message", "存在引用不能被删除， " + USER_PATH + "权限项(view,View)]。"),
				Map.of("pk", 5L, "message", "存在引用不能被删除，" + USER_PATH + "属性(customer,Customer)]。")),
				out.get("errors"));
		// rule 4's user no longer exists and rule 6's property is not on the entity: neither blocks
		assertEquals(List.of(1L, 2L, 3L, 5L), ids(out));
	}

	@Test
	void refusesRulesARoleReferencesUnderTheRoleModelInUse() throws Exception {
		// Role r1 references rule 3 directly, by item and by property. It reaches rule 4 through
		// plan 50, whose entry and the rule's own item and property entries point at it.
		String sql = """
				"insert into t_perm_roledatarule values ('r1', 'app1', 'sal_order', 'pi1', 3)",
				"insert into t_perm_roledatarule_prop values ('r1', 'app1', 'sal_order', 'customer', 3)",
				"insert into t_perm_roledatarules values ('r1', 50)",
				"insert into t_perm_datarules_entry values (50, 'app1', 'sal_order', 4)",
				"insert into t_perm_datarule_entry values (4, 'pi1', 4)",
				"insert into t_perm_datarule_prop values (4, 'customer', 4)"
				""";
		String data = "[{\"id\": 3}, {\"id\": 4}]";
		// roleDataRuleNewModel chooses which layout counts. True refuses rule 3 through the direct
		// rows, and false refuses rule 4 through plan 50. In both cases the other selected rule is
		// deleted.
		for (boolean newModel : new boolean[] { true, false }) {
			Map<String, Object> out = delete("{\"roleDataRuleNewModel\": " + newModel + "}", sql, data);
			long refused = newModel ? 3L : 4L;
			String messageHead = "DR" + refused + ROLE_REF;
			// The refused rule draws two messages: one ending at the permission item and one at
			// the property.
			assertEquals(List.of(
					Map.of("pk", refused, "message", messageHead + "引用路径：" + ROLE_PATH + "权限项(view,View)。"),
					Map.of("pk", refused, "message", messageHead + "引用路径：[" + ROLE_PATH + "属性(customer,Customer)。")),
					out.get("errors"));
			assertEquals(List.of(1L, 2L, refused, 5L, 6L), ids(out));
		}
	}
}
