// Stand-in for the host platform's DelCheckAdmGrpReq: what an admin-group delete check is given: the row, the user and the enabled scheme.
package kd.bos.permission.model.perm.req.admin.delcheck;

import java.util.Set;

import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;

public class DelCheckAdmGrpReq {

	private AdmGrp curAdmGrpInfo;

	private AdmGrpFunperm curAdmGrpFunperm;

	private AdmGrpApp curAdmGrpApp;

	private AdmGrpBizUnit curAdmGrpBizUnit;

	private AdmGrpOrg curAdmGrpOrg;

	private AdmGrpOrgAddUser curAdmGrpOrgAddUser;

	private Set<String> canOperAdmGroupIdSet;

	private boolean curUserIsAdmin;

	private Long curEnableSchemeId;

	public AdmGrp getCurAdmGrpInfo() {
		return curAdmGrpInfo;
	}

	public void setCurAdmGrpInfo(AdmGrp curAdmGrpInfo) {
		this.curAdmGrpInfo = curAdmGrpInfo;
	}

	public AdmGrpFunperm getCurAdmGrpFunperm() {
		return curAdmGrpFunperm;
	}

	public void setCurAdmGrpFunperm(AdmGrpFunperm curAdmGrpFunperm) {
		this.curAdmGrpFunperm = curAdmGrpFunperm;
	}

	public AdmGrpApp getCurAdmGrpApp() {
		return curAdmGrpApp;
	}

	public void setCurAdmGrpApp(AdmGrpApp curAdmGrpApp) {
		this.curAdmGrpApp = curAdmGrpApp;
	}

	public AdmGrpBizUnit getCurAdmGrpBizUnit() {
		return curAdmGrpBizUnit;
	}

	public void setCurAdmGrpBizUnit(AdmGrpBizUnit curAdmGrpBizUnit) {
		this.curAdmGrpBizUnit = curAdmGrpBizUnit;
	}

	public AdmGrpOrg getCurAdmGrpOrg() {
		return curAdmGrpOrg;
	}

	public void setCurAdmGrpOrg(AdmGrpOrg curAdmGrpOrg) {
		this.curAdmGrpOrg = curAdmGrpOrg;
	}

	public AdmGrpOrgAddUser getCurAdmGrpOrgAddUser() {
		return curAdmGrpOrgAddUser;
	}

	public void setCurAdmGrpOrgAddUser(AdmGrpOrgAddUser curAdmGrpOrgAddUser) {
		this.curAdmGrpOrgAddUser = curAdmGrpOrgAddUser;
	}

	public Set<String> getCanOperAdmGroupIdSet() {
		return canOperAdmGroupIdSet;
	}

	public void setCanOperAdmGroupIdSet(Set<String> canOperAdmGroupIdSet) {
		this.canOperAdmGroupIdSet = canOperAdmGroupIdSet;
	}

	public boolean isCurUserIsAdmin() {
		return curUserIsAdmin;
	}

	public void setCurUserIsAdmin(boolean curUserIsAdmin) {
		this.curUserIsAdmin = curUserIsAdmin;
	}

	public Long getCurEnableSchemeId() {
		return curEnableSchemeId;
	}

	public void setCurEnableSchemeId(Long curEnableSchemeId) {
		this.curEnableSchemeId = curEnableSchemeId;
	}
}
