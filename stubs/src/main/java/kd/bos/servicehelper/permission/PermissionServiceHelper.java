// Stand-in for the host platform's PermissionServiceHelper: who is an administrator, from the store's rows.
package kd.bos.servicehelper.permission;

import kd.bos.standin.AdminGroups;

public class PermissionServiceHelper {

	private PermissionServiceHelper() {
	}

	/**
	 * A user is an administrator when some admin group has them ({@code perm_useradmingroup}).
	 */
	public static boolean isAdminUser(long userId) {
		return !AdminGroups.groupsOf(userId).isEmpty();
	}
}
