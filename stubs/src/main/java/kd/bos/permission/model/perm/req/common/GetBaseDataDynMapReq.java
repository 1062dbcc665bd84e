// Stand-in for the host platform's GetBaseDataDynMapReq: which base data rows to load, by id or number.
package kd.bos.permission.model.perm.req.common;

import java.util.Set;

public class GetBaseDataDynMapReq {

	private Set<Long> admGrpIdSet;

	private Set<String> appIdSet;

	private Set<Long> orgIdSet;

	private Set<Long> userIdSet;

	private Set<String> comRoleIdSet;

	private Set<String> entNumSet;

	private Set<String> permItemIdSet;

	public Set<String> getComRoleIdSet() {
		return comRoleIdSet;
	}

	public void setComRoleIdSet(Set<String> comRoleIdSet) {
		this.comRoleIdSet = comRoleIdSet;
	}

	public Set<String> getEntNumSet() {
		return entNumSet;
	}

	public void setEntNumSet(Set<String> entNumSet) {
		this.entNumSet = entNumSet;
	}

	public Set<String> getPermItemIdSet() {
		return permItemIdSet;
	}

	public void setPermItemIdSet(Set<String> permItemIdSet) {
		this.permItemIdSet = permItemIdSet;
	}

	public Set<Long> getAdmGrpIdSet() {
		return admGrpIdSet;
	}

	public void setAdmGrpIdSet(Set<Long> admGrpIdSet) {
		this.admGrpIdSet = admGrpIdSet;
	}

	public void setAppIdSet(Set<String> appIdSet) {
		this.appIdSet = appIdSet;
	}

	public Set<Long> getOrgIdSet() {
		return orgIdSet;
	}

	public void setOrgIdSet(Set<Long> orgIdSet) {
		this.orgIdSet = orgIdSet;
	}

	public Set<Long> getUserIdSet() {
		return userIdSet;
	}

	public void setUserIdSet(Set<Long> userIdSet) {
		this.userIdSet = userIdSet;
	}
}
