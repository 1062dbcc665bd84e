// Stand-in for the host platform's PermissionServiceHelper: what an administrator administers, from the admin-group rows in the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;

public class PermissionServiceHelper {

	private PermissionServiceHelper() {
	}

	/**
	 * The orgs in the scopes ({@code perm_admingrouporg}) of the user's admin groups
	 * ({@code perm_useradmingroup}); a member of a top-level group ({@code level} 1) has all orgs.
	 * Only the administrative view ("01") is kept, so the view is not looked at.
	 */
	public static HasPermOrgResult getAdminChargeOrg(long userId, String viewNumber) {
		Set<Long> groups = adminGroups(userId);
		for (Long group : groups) {
			DynamicObject row = Store.find("perm_admingroup", group);
			if (row != null && row.getLong("level") == 1) {
				return new HasPermOrgResult(true, new ArrayList<>());
			}
		}
		return new HasPermOrgResult(false, ofGroups("perm_admingrouporg", "org", groups));
	}

	/**
	 * The users added ({@code perm_admingroupadduser}) to the user's admin groups.
	 */
	public static List<Long> getAdminExtraUser(long userId) {
		return ofGroups("perm_admingroupadduser", "user", adminGroups(userId));
	}

	private static Set<Long> adminGroups(long userId) {
		Set<Long> groups = new LinkedHashSet<>();
		for (DynamicObject row : Store.rows("perm_useradmingroup")) {
			if (row.getLong("user") == userId) {
				groups.add(row.getLong("usergroup"));
			}
		}
		return groups;
	}

	private static List<Long> ofGroups(String entity, String field, Set<Long> groups) {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject row : Store.rows(entity)) {
			if (groups.contains(row.getLong("usergroup"))) {
				ids.add(row.getLong(field));
			}
		}
		return new ArrayList<>(ids);
	}
}
