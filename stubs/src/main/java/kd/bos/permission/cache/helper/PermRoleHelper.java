// Stand-in for the host platform's PermRoleHelper: common roles' base data and assigned admin groups, from the stored perm_role rows.
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

public class PermRoleHelper {

	private PermRoleHelper() {
	}

	/**
	 * Entry "roleIdAdmGrpId2FidMap": "roleId|adminGroupId" → the id of the stored
	 * {@code perm_admingrouprole} row assigning that group to one of the roles.
	 */
	public static Map<String, Object> queryAdmGrpMap(Set<String> roleIds) {
		Map<String, String> fids = new HashMap<>();
		for (DynamicObject assigned : Store.rows("perm_admingrouprole")) {
			if (roleIds.contains(assigned.getString("role_id"))) {
				fids.put(assigned.getString("role_id") + "|" + assigned.getString("admingroup_id"),
						String.valueOf(assigned.getPkValue()));
			}
		}
		Map<String, Object> map = new HashMap<>();
		map.put("roleIdAdmGrpId2FidMap", fids);
		return map;
	}

	/**
	 * Id, number and name of the stored roles among the ids. The second argument (always null from
	 * the project) is not used.
	 */
	public static Map<String, ComRole> getComRoleBaseMap(Set<String> roleIds, String lang) {
		Map<String, ComRole> roles = new LinkedHashMap<>();
		Rows.byId("perm_role", roleIds).forEach((roleId, row) -> {
			ComRole role = new ComRole();
			role.setId((String) roleId);
			role.setNumber(row.getString("number"));
			role.setName(row.getString("name"));
			roles.put((String) roleId, role);
		});
		return roles;
	}
}
