// Stand-in for the host platform's PermissionServiceHelper: who is an administrator and what they administer, from the admin-group rows in the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.AdminType;
import kd.bos.standin.AdminGroups;

public class PermissionServiceHelper {

	private PermissionServiceHelper() {
	}

	/**
	 * The orgs in the scopes of the user's admin groups, or all for a member of the top group
	 * (see {@link AdminGroups}). Only the administrative view ("01") is kept, so the view is not looked at.
	 */
	public static HasPermOrgResult getAdminChargeOrg(long userId, String viewNumber) {
		if (AdminGroups.administersAll(userId)) {
			return new HasPermOrgResult(true, new ArrayList<>());
		}
		return new HasPermOrgResult(false, new ArrayList<>(AdminGroups.orgIds(userId)));
	}

	/**
	 * The users added to the user's admin groups.
	 */
	public static List<Long> getAdminExtraUser(long userId) {
		return new ArrayList<>(AdminGroups.addedUserIds(userId));
	}

	/**
	 * A user is an administrator when some admin group has them ({@code perm_useradmingroup}).
	 */
	public static boolean isAdminUser(long userId) {
		return !AdminGroups.groupsOf(userId).isEmpty();
	}

	/**
	 * {@link AdminType#TOP} for a member of a top group, {@link AdminType#GROUP} for another administrator, else null.
	 */
	public static AdminType getAdminType(long userId) {
		if (AdminGroups.administersAll(userId)) {
			return AdminType.TOP;
		}
		return isAdminUser(userId) ? AdminType.GROUP : null;
	}
}
