// Stand-in for the host platform's admin-group reads: the groups, their users and the rows under them, from the store.
package kd.bos.standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.admingroup.AdmGrpItem;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;

/**
 * Admin groups are {@code perm_admingroup} rows ({@code number}, {@code name}, {@code level}, {@code parent},
 * {@code adminscheme}); a user belongs to a group by a {@code perm_useradmingroup} row ({@code user},
 * {@code usergroup}); each row under a group ({@code perm_admingroupfunperm}, ...) names it in {@code usergroup}.
 * A member of a top group ({@code level} 1) administers every user and every dimension. Otherwise an
 * administrator's range is the groups' org scopes ({@code perm_admingrouporg}: {@code org}); the users are those
 * whose department ({@code bos_user.dpt}) lies in it, plus the groups' added users ({@code perm_admingroupadduser}:
 * {@code user}).
 */
public final class AdminGroups {

	private AdminGroups() {
	}

	public static DynamicObject group(Object id) {
		return id == null ? null : Store.find("perm_admingroup", id);
	}

	/**
	 * The stored groups among the ids, by id: the bean {@code make} gives, with id, number, name and level.
	 */
	public static <T extends AdmGroup> Map<Long, T> infoMap(Set<Long> ids, Supplier<T> make) {
		Map<Long, T> groups = new LinkedHashMap<>();
		for (Long id : ids) {
			DynamicObject row = group(id);
			if (row != null) {
				T group = make.get();
				group.setId(id);
				group.setNumber(row.getString("number"));
				group.setName(row.getString("name"));
				group.setLevel((int) row.getLong("level"));
				groups.put(id, group);
			}
		}
		return groups;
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

	public static boolean administersAll(long adminId) {
		for (Long groupId : groupsOf(adminId)) {
			DynamicObject group = group(groupId);
			if (group != null && group.getLong("level") == 1) {
				return true;
			}
		}
		return false;
	}

	public static Set<Long> orgIds(long adminId) {
		return refIds("perm_admingrouporg", "org_id", groupsOf(adminId));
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
	 * The users the administrator may pick for a group: every user for a member of a top group, else their range.
	 */
	public static List<Long> pickableUserIds(long adminId) {
		if (!administersAll(adminId)) {
			return userIds(adminId);
		}
		List<Long> users = new ArrayList<>();
		Store.rows("bos_user").forEach(user -> users.add((Long) user.getPkValue()));
		return users;
	}

	/**
	 * Whether a group may hand on every grant: a top group, or none (the group saved has no parent: it is a top group).
	 */
	public static boolean holdsAll(Long groupId) {
		DynamicObject group = group(groupId);
		return group == null || group.getLong("level") == 1;
	}

	/**
	 * For each group: what it may hand on of the entity's grants: all ({@link #holdsAll}), and its own rows.
	 */
	public static <T extends AdmGrpItem> Map<Long, AdmGrpHasPermResp> assignable(Set<Long> groupIds, String entity,
			Function<DynamicObject, T> item, BiConsumer<AdmGrpHasPermResp, Boolean> setHasAll,
			BiConsumer<AdmGrpHasPermResp, Set<T>> setHeld) {
		Map<Long, AdmGrpHasPermResp> hasPerm = new HashMap<>();
		for (Long groupId : groupIds) {
			AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
			setHasAll.accept(resp, holdsAll(groupId));
			setHeld.accept(resp, rowsOf(entity, groupId, item));
			hasPerm.put(groupId, resp);
		}
		return hasPerm;
	}

	/**
	 * The group's rows of the entity, as the beans {@code item} makes of them.
	 */
	public static <T extends AdmGrpItem> Set<T> rowsOf(String entity, Long groupId, Function<DynamicObject, T> item) {
		Set<String> ids = new LinkedHashSet<>();
		for (DynamicObject row : Store.rows(entity)) {
			if (Objects.equals(groupId, row.get("usergroup_id"))) {
				ids.add(String.valueOf(row.getPkValue()));
			}
		}
		return new HashSet<>(byId(entity, ids, item).values());
	}

	/**
	 * The users added to the administrator's groups.
	 */
	public static Set<Long> addedUserIds(long adminId) {
		return refIds("perm_admingroupadduser", "user_id", groupsOf(adminId));
	}

	private static Set<Long> refIds(String entity, String field, Set<Long> groupIds) {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject row : Store.rows(entity)) {
			if (groupIds.contains(row.get("usergroup_id"))) {
				ids.add(row.getLong(field));
			}
		}
		return ids;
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
		for (DynamicObject row : Rows.byId(entity, ids).values()) {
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
