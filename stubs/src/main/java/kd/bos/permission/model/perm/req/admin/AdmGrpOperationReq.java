// Stand-in for the host platform's AdmGrpOperationReq: what an admin-group subset service receives after the operation, with the groups and their users before it.
package kd.bos.permission.model.perm.req.admin;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.req.PermOperationReq;

public class AdmGrpOperationReq extends PermOperationReq {

	private Map<String, AdmGroup> preAdmGroupMap;

	private Map<Long, Set<Long>> preAdmUserIdSetMap;

	public Map<String, AdmGroup> getPreAdmGroupMap() {
		return preAdmGroupMap;
	}

	public void setPreAdmGroupMap(Map<String, AdmGroup> preAdmGroupMap) {
		this.preAdmGroupMap = preAdmGroupMap;
	}

	public Map<Long, Set<Long>> getPreAdmUserIdSetMap() {
		return preAdmUserIdSetMap;
	}

	public void setPreAdmUserIdSetMap(Map<Long, Set<Long>> preAdmUserIdSetMap) {
		this.preAdmUserIdSetMap = preAdmUserIdSetMap;
	}
}
