// Stand-in for the host platform's AdmGrpOperationReq: what an admin-group service receives after the operation, with the groups and their users before it and the subset changes saved with a group.
package kd.bos.permission.model.perm.req.admin;

import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermOperationReq;

public class AdmGrpOperationReq extends PermOperationReq {

	private Map<String, AdmGroup> preAdmGroupMap;

	private Map<Long, Set<Long>> preAdmUserIdSetMap;

	// The subset items to remove and to add, by group id; only set by the project, read as the request's JSON.
	@JsonProperty
	private Map<String, Set<AdmGrpFunperm>> willDelFunpermMap;

	@JsonProperty
	private Map<String, Set<AdmGrpFunperm>> willAddFunpermMap;

	@JsonProperty
	private Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap;

	@JsonProperty
	private Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap;

	@JsonProperty
	private Map<String, Set<AdmGrpOrg>> willDelOrgMap;

	@JsonProperty
	private Map<String, Set<AdmGrpOrg>> willAddOrgMap;

	@JsonProperty
	private Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap;

	@JsonProperty
	private Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap;

	@JsonProperty
	private Map<String, Set<AdmGrpApp>> willDelAppMap;

	@JsonProperty
	private Map<String, Set<AdmGrpApp>> willAddAppMap;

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

	public void setWillDelFunpermMap(Map<String, Set<AdmGrpFunperm>> willDelFunpermMap) {
		this.willDelFunpermMap = willDelFunpermMap;
	}

	public void setWillAddFunpermMap(Map<String, Set<AdmGrpFunperm>> willAddFunpermMap) {
		this.willAddFunpermMap = willAddFunpermMap;
	}

	public void setWillDelBizUnitMap(Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap) {
		this.willDelBizUnitMap = willDelBizUnitMap;
	}

	public void setWillAddBizUnitMap(Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap) {
		this.willAddBizUnitMap = willAddBizUnitMap;
	}

	public void setWillDelOrgMap(Map<String, Set<AdmGrpOrg>> willDelOrgMap) {
		this.willDelOrgMap = willDelOrgMap;
	}

	public void setWillAddOrgMap(Map<String, Set<AdmGrpOrg>> willAddOrgMap) {
		this.willAddOrgMap = willAddOrgMap;
	}

	public void setWillDelOrgAddUserMap(Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap) {
		this.willDelOrgAddUserMap = willDelOrgAddUserMap;
	}

	public void setWillAddOrgAddUserMap(Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap) {
		this.willAddOrgAddUserMap = willAddOrgAddUserMap;
	}

	public void setWillDelAppMap(Map<String, Set<AdmGrpApp>> willDelAppMap) {
		this.willDelAppMap = willDelAppMap;
	}

	public void setWillAddAppMap(Map<String, Set<AdmGrpApp>> willAddAppMap) {
		this.willAddAppMap = willAddAppMap;
	}
}
