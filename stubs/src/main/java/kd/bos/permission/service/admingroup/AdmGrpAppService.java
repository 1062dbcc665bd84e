// Stand-in for the host platform's AdmGrpAppService: the apps of admin groups (perm_admingroupapp: usergroup, app) from the store; after a delete or save it records the request.
package kd.bos.permission.service.admingroup;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpAppReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.standin.AdminGroups;
import kd.bos.standin.RecordingPermExt;

public class AdmGrpAppService extends RecordingPermExt {

	private static final String ENTITY = "perm_admingroupapp";

	/**
	 * The rows among the request's ids, by row id.
	 */
	public static Map<Long, AdmGrpApp> getAdmGrpAppMap(GetAdmGrpAppReq req) {
		return AdminGroups.byId(ENTITY, req.getIdSet(), AdmGrpAppService::item);
	}

	/**
	 * The rows among the request's ids, by admin group.
	 */
	public static Map<Long, Set<AdmGrpApp>> getAdmGrpAppSetMap(GetAdmGrpAppReq req) {
		return AdminGroups.byGroup(ENTITY, req.getIdSet(), AdmGrpAppService::item);
	}

	/**
	 * For each group: the apps it may hand on to the groups below it, all of them for a top group (or for none:
	 * the group saved is a top group itself), else its own.
	 */
	public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> groupIds) {
		return AdminGroups.assignable(groupIds, ENTITY, AdmGrpAppService::item, AdmGrpHasPermResp::setHasAllApp,
				AdmGrpHasPermResp::setAppSet);
	}

	private static AdmGrpApp item(DynamicObject row) {
		AdmGrpApp item = new AdmGrpApp();
		item.setAppId(row.getString("app_id"));
		return item;
	}
}
