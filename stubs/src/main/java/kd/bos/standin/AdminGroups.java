// Stand-in for the host platform's admin-group reads: the groups, their users and the rows under them, from the store.
package kd.bos.standin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.AdmGrpItem;

/**
 * Admin groups are {@code perm_admingroup} rows ({@code number}, {@code name}, {@code level}, {@code parent},
 * {@code adminscheme}); a user belongs to a group by a {@code perm_useradmingroup} row ({@code user},
 * {@code usergroup}); each row under a group ({@code perm_admingroupfunperm}, ...) names it in {@code usergroup}.
 */
public final class AdminGroups {

	private AdminGroups() {
	}

	public static DynamicObject group(Object id) {
		return id == null ? null : Store.find("perm_admingroup", id);
	}

	/**
	 * The groups the user belongs to.
	 */
	public static Set<Long> groupsOf(long userId) {
		Set<Long> groups = new LinkedHashSet<>();
		for (DynamicObject row : Store.rows("perm_useradmingroup")) {
			if (Objects.equals(userId, row.get("user_id")) && row.get("usergroup_id") != null) {
				groups.add((Long) row.get("usergroup_id"));
			}
		}
		return groups;
	}

	/**
	 * The users of a group.
	 */
	public static Set<Long> usersOf(Long groupId) {
		Set<Long> users = new LinkedHashSet<>();
		for (DynamicObject row : Store.rows("perm_useradmingroup")) {
			if (Objects.equals(groupId, row.get("usergroup_id"))) {
				users.add((Long) row.get("user_id"));
			}
		}
		return users;
	}

	/**
	 * Every group below the given ones, down the {@code parent} tree.
	 */
	public static Set<Long> below(Set<Long> groups) {
		Set<Long> below = new LinkedHashSet<>();
		Deque<Long> todo = new ArrayDeque<>(groups);
		while (!todo.isEmpty()) {
			Long parent = todo.poll();
			for (DynamicObject row : Store.rows("perm_admingroup")) {
				if (Objects.equals(parent, row.get("parent_id")) && below.add((Long) row.getPkValue())) {
					todo.add((Long) row.getPkValue());
				}
			}
		}
		return below;
	}

	/**
	 * The entity's rows among the ids, by row id: the bean {@code item} makes of each, with its group filled in.
	 */
	public static <T extends AdmGrpItem> Map<Long, T> byId(String entity, Set<String> ids, Function<DynamicObject, T> item) {
		Map<Long, T> byId = new LinkedHashMap<>();
		for (DynamicObject row : Store.rows(entity)) {
			if (ids.contains(String.valueOf(row.getPkValue()))) {
				T bean = item.apply(row);
				bean.setId((Long) row.getPkValue());
				bean.setAdminGroupId((Long) row.get("usergroup_id"));
				DynamicObject group = group(bean.getAdminGroupId());
				if (group != null) {
					bean.setAdminGroupNum(group.getString("number"));
					bean.setAdminGroupName(group.getString("name"));
					bean.setAdminScheme((Long) group.get("adminscheme_id"));
				}
				byId.put(bean.getId(), bean);
			}
		}
		return byId;
	}

	/**
	 * The same beans, grouped by their admin group.
	 */
	public static <T extends AdmGrpItem> Map<Long, Set<T>> byGroup(String entity, Set<String> ids,
			Function<DynamicObject, T> item) {
		Map<Long, Set<T>> byGroup = new LinkedHashMap<>();
		byId(entity, ids, item).values().forEach(bean -> byGroup.computeIfAbsent(bean.getAdminGroupId(), k -> new HashSet<>()).add(bean));
		return byGroup;
	}
}
