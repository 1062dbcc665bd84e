// Stand-in for the host platform's AdmGrpFunpermService: the function permissions of admin groups (perm_admingroupfunperm: usergroup, app, entitynum, permitem) from the store; after a delete it records the request.
package kd.bos.permission.service.admingroup;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpFunpermReq;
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

	private static AdmGrpFunperm item(DynamicObject row) {
		AdmGrpFunperm item = new AdmGrpFunperm();
		item.setAppId(row.getString("app_id"));
		item.setEntNum(row.getString("entitynum_id"));
		item.setPermItemId(row.getString("permitem_id"));
		return item;
	}
}
