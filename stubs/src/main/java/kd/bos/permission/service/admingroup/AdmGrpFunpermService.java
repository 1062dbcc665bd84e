// Stand-in for the host platform's AdmGrpFunpermService: the function permissions of admin groups (perm_admingroupfunperm: usergroup, app, entitynum, permitem) from the store; after a delete or save it records the request.
package kd.bos.permission.service.admingroup;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpFunpermReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.standin.AdminGroups;
import kd.bos.standin.RecordingPermExt;

public class AdmGrpFunpermService extends RecordingPermExt {

	private static final String ENTITY = "perm_admingroupfunperm";

	/**
	 * The rows among the request's ids, by row id.
	 */
	public static Map<Long, AdmGrpFunperm> getAdmGrpFunpermMap(GetAdmGrpFunpermReq req) {
		return AdminGroups.byId(ENTITY, req.getIdSet(), AdmGrpFunpermService::item);
	}

	/**
	 * The rows among the request's ids, by admin group.
	 */
	public static Map<Long, Set<AdmGrpFunperm>> getAdmGrpFunpermSetMap(GetAdmGrpFunpermReq req) {
		return AdminGroups.byGroup(ENTITY, req.getIdSet(), AdmGrpFunpermService::item);
	}

	/**
	 * What the group's parent may hand on: every function permission for a top group (or for none: the group is a
	 * top group itself), else the parent's own. The admin type and the last flag do not change the answer.
	 */
	public static AdmGrpHasPermResp getAssignableAdmGrpHasPerm(DynamicObject admGrpDyn, Long parentId, AdminType adminType,
			boolean flag) {
		AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
		resp.setHasAllFunperm(AdminGroups.holdsAll(parentId));
		resp.setFunpermSet(AdminGroups.rowsOf(ENTITY, parentId, AdmGrpFunpermService::item));
		return resp;
	}

	private static AdmGrpFunperm item(DynamicObject row) {
		AdmGrpFunperm item = new AdmGrpFunperm();
		item.setAppId(row.getString("app_id"));
		item.setEntNum(row.getString("entitynum_id"));
		item.setPermItemId(row.getString("permitem_id"));
		return item;
	}
}
