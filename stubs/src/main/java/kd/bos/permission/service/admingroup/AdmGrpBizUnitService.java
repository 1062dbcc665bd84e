// Stand-in for the host platform's AdmGrpBizUnitService: the business units of admin groups (perm_admingroupbizunit: usergroup, org) from the store; after a save it records the request.
package kd.bos.permission.service.admingroup;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpBizUnitReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.standin.AdminGroups;
import kd.bos.standin.RecordingPermExt;

public class AdmGrpBizUnitService extends RecordingPermExt {

	private static final String ENTITY = "perm_admingroupbizunit";

	/**
	 * The rows among the request's ids, by row id.
	 */
	public static Map<Long, AdmGrpBizUnit> getAdmGrpBizUnitMap(GetAdmGrpBizUnitReq req) {
		return AdminGroups.byId(ENTITY, req.getIdSet(), AdmGrpBizUnitService::item);
	}

	/**
	 * For each group: the business units it may hand on to the groups below it, all of them for a top group (or for none:
	 * the group saved is a top group itself), else its own.
	 */
	public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> groupIds) {
		return AdminGroups.assignable(groupIds, ENTITY, AdmGrpBizUnitService::item, AdmGrpHasPermResp::setHasAllBizUnit,
				AdmGrpHasPermResp::setBizUnitSet);
	}

	/**
	 * The rows among the request's ids, by admin group.
	 */
	public static Map<Long, Set<AdmGrpBizUnit>> getAdmGrpBizUnitSetMap(GetAdmGrpBizUnitReq req) {
		return AdminGroups.byGroup(ENTITY, req.getIdSet(), AdmGrpBizUnitService::item);
	}

	private static AdmGrpBizUnit item(DynamicObject row) {
		AdmGrpBizUnit item = new AdmGrpBizUnit();
		item.setOrgId((Long) row.get("org_id"));
		return item;
	}
}
