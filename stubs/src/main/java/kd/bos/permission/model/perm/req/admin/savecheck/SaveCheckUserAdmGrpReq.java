// Stand-in for the host platform's SaveCheckUserAdmGrpReq: what a check of a user joining an admin group is given.
package kd.bos.permission.model.perm.req.admin.savecheck;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.user.PermUser;

public class SaveCheckUserAdmGrpReq {

	private boolean admGrpFromDB;

	private Set<String> canSavePermAdmGroupIdSet;

	private Map<Long, Set<PermUser>> admGrpAddUserF7Map;

	private AdmGrp curAdmGrp;

	private Map<Object, DynamicObject> userDynMap;

	private Long curUserId;

	private boolean curUserIsAdmin;

	private Long curEnableSchemeId;

	public boolean isAdmGrpFromDB() {
		return admGrpFromDB;
	}

	public void setAdmGrpFromDB(boolean admGrpFromDB) {
		this.admGrpFromDB = admGrpFromDB;
	}

	public Set<String> getCanSavePermAdmGroupIdSet() {
		return canSavePermAdmGroupIdSet;
	}

	public void setCanSavePermAdmGroupIdSet(Set<String> canSavePermAdmGroupIdSet) {
		this.canSavePermAdmGroupIdSet = canSavePermAdmGroupIdSet;
	}

	public Map<Long, Set<PermUser>> getAdmGrpAddUserF7Map() {
		return admGrpAddUserF7Map;
	}

	public void setAdmGrpAddUserF7Map(Map<Long, Set<PermUser>> admGrpAddUserF7Map) {
		this.admGrpAddUserF7Map = admGrpAddUserF7Map;
	}

	public AdmGrp getCurAdmGrp() {
		return curAdmGrp;
	}

	public void setCurAdmGrp(AdmGrp curAdmGrp) {
		this.curAdmGrp = curAdmGrp;
	}

	public Map<Object, DynamicObject> getUserDynMap() {
		return userDynMap;
	}

	public void setUserDynMap(Map<Object, DynamicObject> userDynMap) {
		this.userDynMap = userDynMap;
	}

	public Long getCurUserId() {
		return curUserId;
	}

	public void setCurUserId(Long curUserId) {
		this.curUserId = curUserId;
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
