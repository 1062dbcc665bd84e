// Stand-in for the host platform's AdminGroupService: what an admin's groups may do, from the stored rows; as an after-operation service it records.
package kd.bos.permission.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RecordingPermExt;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

public class AdminGroupService extends RecordingPermExt {

	/**
	 * For each stored {@code perm_role} among the ids: whether one of the user's admin groups created
	 * it ({@code createadmingrp}) or is assigned to it (a {@code perm_admingrouprole} row). A role not
	 * in the store has no entry.
	 */
	public static Map<String, Boolean> canModifyRole(long userId, List<String> roleIds) {
		Set<String> groups = Rows.adminGroupIdsOf(userId);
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
}
