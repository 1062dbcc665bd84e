// Stand-in for the host platform's DelCheckUserAdmGrpReq: what a user / admin-group delete check is given.
package kd.bos.permission.model.perm.req.admin.delcheck;

import java.util.Set;

import kd.bos.permission.model.perm.admingroup.UserAdmGrp;

public class DelCheckUserAdmGrpReq {

	private UserAdmGrp curUserAdmGrp;

	private Set<String> canSavePermAdmGroupIdSet;

	private boolean curUserIsAdmin;

	private Long curEnableSchemeId;

	public UserAdmGrp getCurUserAdmGrp() {
		return curUserAdmGrp;
	}

	public void setCurUserAdmGrp(UserAdmGrp curUserAdmGrp) {
		this.curUserAdmGrp = curUserAdmGrp;
	}

	public Set<String> getCanSavePermAdmGroupIdSet() {
		return canSavePermAdmGroupIdSet;
	}

	public void setCanSavePermAdmGroupIdSet(Set<String> canSavePermAdmGroupIdSet) {
		this.canSavePermAdmGroupIdSet = canSavePermAdmGroupIdSet;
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
