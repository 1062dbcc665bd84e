// Stand-in for the host platform's administrator ranges: what an administrator administers, from the admin-group rows in the store.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An administrator's groups are its {@code perm_useradmingroup} rows ({@code user}, {@code usergroup}).
 * A member of a top group ({@code level} 1 in {@code perm_admingroup}) administers
 * every user and every dimension. Otherwise the range is the groups' org scopes
 * ({@code perm_admingrouporg}: {@code usergroup}, {@code org}); the users are those whose department
 * ({@code bos_user.dpt}) lies in it, plus the groups' added users ({@code perm_admingroupadduser}:
 * {@code usergroup}, {@code user}).
 */
public final class AdminScope {

	private AdminScope() {
	}

	public static boolean administersAll(long adminId) {
		for (Object groupId : groupIds(adminId)) {
			DynamicObject group = Store.find("perm_admingroup", groupId);
			if (group != null && group.getLong("level") == 1) {
				return true;
			}
		}
		return false;
	}

	public static Set<Long> orgIds(long adminId) {
		return refIds("perm_admingrouporg", "org_id", groupIds(adminId));
	}

	public static List<Long> userIds(long adminId) {
		Set<Long> orgIds = orgIds(adminId);
		Set<Long> users = new LinkedHashSet<>();
		for (DynamicObject user : Store.rows("bos_user")) {
			if (orgIds.contains(user.getLong("dpt_id"))) {
				users.add(user.getLong("id"));
			}
		}
		users.addAll(addedUserIds(adminId));
		return new ArrayList<>(users);
	}

	/**
	 * The users added to the administrator's groups.
	 */
	public static Set<Long> addedUserIds(long adminId) {
		return refIds("perm_admingroupadduser", "user_id", groupIds(adminId));
	}

	private static Set<Object> groupIds(long adminId) {
		Set<Object> groups = new LinkedHashSet<>();
		for (DynamicObject row : Store.rows("perm_useradmingroup")) {
			if (row.getLong("user_id") == adminId) {
				groups.add(row.get("usergroup_id"));
			}
		}
		return groups;
	}

	private static Set<Long> refIds(String entity, String field, Set<Object> groupIds) {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject row : Store.rows(entity)) {
			if (groupIds.contains(row.get("usergroup_id"))) {
				ids.add(row.getLong(field));
			}
		}
		return ids;
	}
}
