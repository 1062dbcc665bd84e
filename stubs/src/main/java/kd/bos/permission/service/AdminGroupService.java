// Stand-in for the host platform's AdminGroupService: admin groups and what they may do, from the store; after an operation it records the request.
package kd.bos.permission.service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq;
import kd.bos.standin.AdminGroups;
import kd.bos.standin.RecordingPermExt;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

public class AdminGroupService extends RecordingPermExt {

	/**
	 * For each stored {@code perm_role} among the ids: whether one of the user's admin groups, or a group
	 * below them, created it ({@code createadmingrp}) or is assigned to it (a {@code perm_admingrouprole} row).
	 * A role not in the store has no entry.
	 */
	public static Map<String, Boolean> canModifyRole(long userId, List<String> roleIds) {
		Set<String> groups = getCanOperAdmGroupIdSet(userId, true, null);
		Map<String, Boolean> canModify = new LinkedHashMap<>();
		for (String roleId : roleIds) {
			DynamicObject role = Rows.find("perm_role", roleId);
			if (role == null) {
				continue;
			}
			boolean may = groups.contains(String.valueOf(role.get("createadmingrp_id")));
			for (DynamicObject assigned : Store.rows("perm_admingrouprole")) {
				may |= roleId.equals(assigned.getString("role_id"))
						&& groups.contains(String.valueOf(assigned.get("admingroup_id")));
			}
			canModify.put(roleId, may);
		}
		return canModify;
	}

	/**
	 * The stored groups among the request's ids, by id.
	 */
	public static Map<Long, AdmGrp> getAdmGrpMap(GetAdmGrpReq req) {
		Map<Long, AdmGrp> groups = AdminGroups.infoMap(req.getAdmGrpIdSet(), AdmGrp::new);
		groups.forEach((id, group) -> group.setAdminScheme(AdminGroups.group(id).getLong("adminscheme")));
		return groups;
	}

	/**
	 * The ids of the groups below the user's own groups; with {@code includeOwnGroups} (adding and deleting groups)
	 * the user's own groups too. The thread-cache flag does not change the answer.
	 */
	public static Set<String> getCanOperAdmGroupIdSet(long userId, boolean includeOwnGroups, String useThreadCache) {
		Set<Long> own = AdminGroups.groupsOf(userId);
		Set<Long> groups = new LinkedHashSet<>(includeOwnGroups ? own : Set.of());
		groups.addAll(AdminGroups.below(own));
		Set<String> ids = new LinkedHashSet<>();
		groups.forEach(id -> ids.add(String.valueOf(id)));
		return ids;
	}
}
