// Stand-in for the host platform's AdmGrpHasPermResp: what an admin group may hand on to the groups below it, per kind of grant (all, or the set it holds).
package kd.bos.permission.model.perm.resp.admin;

import java.util.Set;

import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;

public class AdmGrpHasPermResp {

	private boolean hasAllFunperm;

	private Set<AdmGrpFunperm> funpermSet;

	private boolean hasAllApp;

	private Set<AdmGrpApp> appSet;

	private boolean hasAllBizUnit;

	private Set<AdmGrpBizUnit> bizUnitSet;

	private boolean hasAllOrg;

	private Set<AdmGrpOrg> orgSet;

	public boolean isHasAllFunperm() {
		return hasAllFunperm;
	}

	public void setHasAllFunperm(boolean hasAllFunperm) {
		this.hasAllFunperm = hasAllFunperm;
	}

	public Set<AdmGrpFunperm> getFunpermSet() {
		return funpermSet;
	}

	public void setFunpermSet(Set<AdmGrpFunperm> funpermSet) {
		this.funpermSet = funpermSet;
	}

	public boolean isHasAllApp() {
		return hasAllApp;
	}

	public void setHasAllApp(boolean hasAllApp) {
		this.hasAllApp = hasAllApp;
	}

	public Set<AdmGrpApp> getAppSet() {
		return appSet;
	}

	public void setAppSet(Set<AdmGrpApp> appSet) {
		this.appSet = appSet;
	}

	public boolean isHasAllBizUnit() {
		return hasAllBizUnit;
	}

	public void setHasAllBizUnit(boolean hasAllBizUnit) {
		this.hasAllBizUnit = hasAllBizUnit;
	}

	public Set<AdmGrpBizUnit> getBizUnitSet() {
		return bizUnitSet;
	}

	public void setBizUnitSet(Set<AdmGrpBizUnit> bizUnitSet) {
		this.bizUnitSet = bizUnitSet;
	}

	public boolean isHasAllOrg() {
		return hasAllOrg;
	}

	public void setHasAllOrg(boolean hasAllOrg) {
		this.hasAllOrg = hasAllOrg;
	}

	public Set<AdmGrpOrg> getOrgSet() {
		return orgSet;
	}

	public void setOrgSet(Set<AdmGrpOrg> orgSet) {
		this.orgSet = orgSet;
	}
}
