// Stand-in for the host platform's AdmGrpOrgService: the org scopes of admin groups (perm_admingrouporg: usergroup, org) from the store; after a delete or save it records the request.
package kd.bos.permission.service.admingroup;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.standin.AdminGroups;
import kd.bos.standin.RecordingPermExt;

public class AdmGrpOrgService extends RecordingPermExt {

	private static final String ENTITY = "perm_admingrouporg";

	/**
	 * The rows among the request's ids, by row id.
	 */
	public static Map<Long, AdmGrpOrg> getAdmGrpOrgMap(GetAdmGrpOrgReq req) {
		return AdminGroups.byId(ENTITY, req.getIdSet(), AdmGrpOrgService::item);
	}

	/**
	 * The rows among the request's ids, by admin group.
	 */
	public static Map<Long, Set<AdmGrpOrg>> getAdmGrpOrgSetMap(GetAdmGrpOrgReq req) {
		return AdminGroups.byGroup(ENTITY, req.getIdSet(), AdmGrpOrgService::item);
	}

	/**
	 * For each group: the orgs it may hand on to the groups below it, all of them for a top group (or for none:
	 * the group saved is a top group itself), else its own.
	 */
	public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> groupIds) {
		return AdminGroups.assignable(groupIds, ENTITY, AdmGrpOrgService::item, AdmGrpHasPermResp::setHasAllOrg,
				AdmGrpHasPermResp::setOrgSet);
	}

	private static AdmGrpOrg item(DynamicObject row) {
		AdmGrpOrg item = new AdmGrpOrg();
		item.setOrgId((Long) row.get("org_id"));
		return item;
	}
}
