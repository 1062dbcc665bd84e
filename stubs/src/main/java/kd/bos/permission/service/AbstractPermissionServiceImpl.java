// Stand-in for the host platform's permission service: the users an administrator administers, from the store.
package kd.bos.permission.service;

import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
import kd.bos.standin.AdminGroups;

public abstract class AbstractPermissionServiceImpl {

	/**
	 * All users for a member of the top admin group, else the users of its groups' org scopes and
	 * added users (see {@link AdminGroups}). The project passes false as the second argument; the
	 * stand-in does not read it.
	 */
	public UserScopeResult getAdminChargeUser(long adminId, boolean flag) {
		return new UserScopeResultImpl(AdminGroups.administersAll(adminId), AdminGroups.userIds(adminId));
	}
}
