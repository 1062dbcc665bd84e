// Stand-in for the host platform's UserAdmGrpService: users' memberships of admin groups (perm_useradmingroup: user, usergroup), with the group's level from the store; after a delete it records the request.
package kd.bos.permission.service.admingroup;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.UserAdmGrp;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.standin.AdminGroups;
import kd.bos.standin.RecordingPermExt;

public class UserAdmGrpService extends RecordingPermExt {

	private static final String ENTITY = "perm_useradmingroup";

	/**
	 * The rows among the request's ids, by row id.
	 */
	public static Map<Long, UserAdmGrp> getUserAdmGrpMap(GetUserAdmGrpReq req) {
		return AdminGroups.byId(ENTITY, req.getIdSet(), UserAdmGrpService::item);
	}

	/**
	 * The rows among the request's ids, by admin group.
	 */
	public static Map<Long, Set<UserAdmGrp>> getUserAdmGrpSetMap(GetUserAdmGrpReq req) {
		return AdminGroups.byGroup(ENTITY, req.getIdSet(), UserAdmGrpService::item);
	}

	private static UserAdmGrp item(DynamicObject row) {
		UserAdmGrp item = new UserAdmGrp();
		item.setUserId((Long) row.get("user_id"));
		DynamicObject group = AdminGroups.group(row.get("usergroup_id"));
		item.setAdminLevel(group == null ? 0 : (int) group.getLong("level"));
		return item;
	}
}
