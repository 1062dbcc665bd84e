// Stand-in for the host platform's AdmGrpBizUnitService: the business units of admin groups (perm_admingroupbizunit: usergroup, org) from the store.
package kd.bos.permission.service.admingroup;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpBizUnitReq;
import kd.bos.standin.AdminGroups;

public class AdmGrpBizUnitService {

	private static final String ENTITY = "perm_admingroupbizunit";

	/**
	 * The rows among the request's ids, by row id.
	 */
	public static Map<Long, AdmGrpBizUnit> getAdmGrpBizUnitMap(GetAdmGrpBizUnitReq req) {
		return AdminGroups.byId(ENTITY, req.getIdSet(), AdmGrpBizUnitService::item);
	}

	private static AdmGrpBizUnit item(DynamicObject row) {
		AdmGrpBizUnit item = new AdmGrpBizUnit();
		item.setOrgId((Long) row.get("org_id"));
		return item;
	}
}
