// Stand-in for the host platform's AdmGrpOrgAddUserService: the users added to admin groups (perm_admingroupadduser: usergroup, user) from the store; after a delete it records the request.
package kd.bos.permission.service.admingroup;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.standin.AdminGroups;
import kd.bos.standin.RecordingPermExt;

public class AdmGrpOrgAddUserService extends RecordingPermExt {

	private static final String ENTITY = "perm_admingroupadduser";

	/**
	 * The rows among the request's ids, by row id.
	 */
	public static Map<Long, AdmGrpOrgAddUser> getAdmGrpOrgAddUserMap(GetAdmGrpOrgAddUserReq req) {
		return AdminGroups.byId(ENTITY, req.getIdSet(), AdmGrpOrgAddUserService::item);
	}

	/**
	 * The rows among the request's ids, by admin group.
	 */
	public static Map<Long, Set<AdmGrpOrgAddUser>> getAdmGrpOrgAddUserSetMap(GetAdmGrpOrgAddUserReq req) {
		return AdminGroups.byGroup(ENTITY, req.getIdSet(), AdmGrpOrgAddUserService::item);
	}

	private static AdmGrpOrgAddUser item(DynamicObject row) {
		AdmGrpOrgAddUser item = new AdmGrpOrgAddUser();
		item.setUserId((Long) row.get("user_id"));
		return item;
	}
}
