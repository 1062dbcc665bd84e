package kd.bos.permission.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.standin.Runner;

/**
 * The admin groups the delete tests run on: user 100 is in ROOT (10); A (11) has the child C (13) and user 600;
 * C has user 200; D (14) is referenced by roles R1 and R2; E (15) is in the disabled scheme 2; X (20) and Y (21)
 * are outside user 100's tree. Each subset entity has row 1 in A, row 2 in Y and row 3 in E.
 */
final class AdminGroupStore {

	/**
	 * %1$s is the item field and %2$s the item id. Row ids 1, 2 and 3 sit in A (11), Y (21) and E
	 * (15).
	 */
	static final String SUBSET_ROWS = "[{\"id\": 1, \"usergroup\": {\"id\": 11}, \"%1$s\": {\"id\": %2$s}},"
			+ " {\"id\": 2, \"usergroup\": {\"id\": 21}, \"%1$s\": {\"id\": %2$s}},"
			+ " {\"id\": 3, \"usergroup\": {\"id\": 15}, \"%1$s\": {\"id\": %2$s}}]";

	private AdminGroupStore() {
	}

	/**
	 * A non-empty extra must end with a comma. The function permission and app rows both hold
	 * app1, the org rows hold org 7, and the added users hold user 500.
	 */
	static Map<String, Object> delete(long user, String entity, String plugin, String data, String extra)
			throws Exception {
		return Runner.run("""
				{"user": %d, %s
				 "store": {
				  "perm_adminscheme": [{"id": 1, "enable": true}, {"id": 2, "enable": false}],
				  "perm_admingroup": [
				   {"id": 10, "number": "ROOT", "name": "Root", "level": 1, "adminscheme": {"id": 1}},
				   {"id": 11, "number": "A", "name": "A", "level": 2, "parent": {"id": 10}, "adminscheme": {"id": 1}},
				   {"id": 12, "number": "B", "name": "B", "level": 2, "parent": {"id": 10}, "adminscheme": {"id": 1}},
				   {"id": 13, "number": "C", "name": "C", "level": 3, "parent": {"id": 11}, "adminscheme": {"id": 1}},
				   {"id": 14, "number": "D", "name": "D", "level": 2, "parent": {"id": 10}, "adminscheme": {"id": 1}},
				   {"id": 15, "number": "E", "name": "E", "level": 2, "parent": {"id": 10}, "adminscheme": {"id": 2}},
				   {"id": 20, "number": "X", "name": "X", "level": 1, "adminscheme": {"id": 1}},
				   {"id": 21, "number": "Y", "name": "Y", "level": 2, "parent": {"id": 20}, "adminscheme": {"id": 1}}],
				  "perm_useradmingroup": [{"id": 1, "user": {"id": 100}, "usergroup": {"id": 10}},
				   {"id": 2, "user": {"id": 200}, "usergroup": {"id": 13}}, {"id": 3, "user": {"id": 300}, "usergroup": {"id": 21}},
				   {"id": 4, "user": {"id": 400}}, {"id": 5, "user": {"id": 600}, "usergroup": {"id": 11}}],
				  "perm_admingroupfunperm": %s, "perm_admingroupapp": %s, "perm_admingrouporg": %s, "perm_admingroupadduser": %s},
				 "sql": ["insert into t_perm_role (fid, fnumber, fname, fcreateadmingrp) values ('r1', 'R1', 'Role 1', 14)",
				  "insert into t_perm_role (fid, fnumber, fname, fcreateadmingrp) values ('r2', 'R2', 'Role 2', 10)",
				  "insert into t_perm_admingrouprole (froleid, fadmingroupid) values ('r2', 14)"],
				 "entity": "%s", "operation": "delete",
				 "plugins": ["kd.bos.permission.opplugin.validator.del.admingroup.%s"],
				 "data": %s}
				""".formatted(user, extra, SUBSET_ROWS.formatted("app", "\"app1\""), SUBSET_ROWS.formatted("app", "\"app1\""),
				SUBSET_ROWS.formatted("org", 7), SUBSET_ROWS.formatted("user", 500), entity, plugin, data));
	}

	/**
	 * Ids of the rows left in the store, in store order.
	 */
	static List<Object> ids(Map<String, Object> out) {
		return ((List<?>) out.get("rows")).stream().map(row -> ((Map<?, ?>) row).get("id")).map(Object.class::cast).toList();
	}
}
