// Stand-in for the host platform's SaveCheckAdmGrpReq: what an admin-group save check is given: the group, the user's rights and the item to add.
package kd.bos.permission.model.perm.req.admin.savecheck;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;

public class SaveCheckAdmGrpReq {

	private boolean admGrpFromDB;

	private DynamicObject curAdmGrpDyn;

	private int adminLevelLimit;

	private boolean curUserIsAdmin;

	private Long curEnableSchemeId;

	private Set<String> canOperAdmGroupIdSet;

	private AdmGrpHasPermResp admGrpHasPermResp;

	private String curAppId;

	private String curEntNum;

	private String curPermItemId;

	private Map<Object, DynamicObject> entDynMap;

	private Map<Object, DynamicObject> permitemDynMap;

	private Map<Object, DynamicObject> userDynMap;

	private Map<Object, DynamicObject> orgDynMap;

	private Long curUserId;

	private Long curOrgId;

	private Map<String, Set<Long>> orgAddUserAssignedMap;

	public boolean isAdmGrpFromDB() {
		return admGrpFromDB;
	}

	public void setAdmGrpFromDB(boolean admGrpFromDB) {
		this.admGrpFromDB = admGrpFromDB;
	}

	public DynamicObject getCurAdmGrpDyn() {
		return curAdmGrpDyn;
	}

	public void setCurAdmGrpDyn(DynamicObject curAdmGrpDyn) {
		this.curAdmGrpDyn = curAdmGrpDyn;
	}

	public int getAdminLevelLimit() {
		return adminLevelLimit;
	}

	public void setAdminLevelLimit(int adminLevelLimit) {
		this.adminLevelLimit = adminLevelLimit;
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

	public Set<String> getCanOperAdmGroupIdSet() {
		return canOperAdmGroupIdSet;
	}

	public void setCanOperAdmGroupIdSet(Set<String> canOperAdmGroupIdSet) {
		this.canOperAdmGroupIdSet = canOperAdmGroupIdSet;
	}

	public AdmGrpHasPermResp getAdmGrpHasPermResp() {
		return admGrpHasPermResp;
	}

	public void setAdmGrpHasPermResp(AdmGrpHasPermResp admGrpHasPermResp) {
		this.admGrpHasPermResp = admGrpHasPermResp;
	}

	public String getCurAppId() {
		return curAppId;
	}

	public void setCurAppId(String curAppId) {
		this.curAppId = curAppId;
	}

	public String getCurEntNum() {
		return curEntNum;
	}

	public void setCurEntNum(String curEntNum) {
		this.curEntNum = curEntNum;
	}

	public String getCurPermItemId() {
		return curPermItemId;
	}

	public void setCurPermItemId(String curPermItemId) {
		this.curPermItemId = curPermItemId;
	}

	public Map<Object, DynamicObject> getEntDynMap() {
		return entDynMap;
	}

	public void setEntDynMap(Map<Object, DynamicObject> entDynMap) {
		this.entDynMap = entDynMap;
	}

	public Map<Object, DynamicObject> getPermitemDynMap() {
		return permitemDynMap;
	}

	public void setPermitemDynMap(Map<Object, DynamicObject> permitemDynMap) {
		this.permitemDynMap = permitemDynMap;
	}

	public Map<Object, DynamicObject> getUserDynMap() {
		return userDynMap;
	}

	public void setUserDynMap(Map<Object, DynamicObject> userDynMap) {
		this.userDynMap = userDynMap;
	}

	public Map<Object, DynamicObject> getOrgDynMap() {
		return orgDynMap;
	}

	public void setOrgDynMap(Map<Object, DynamicObject> orgDynMap) {
		this.orgDynMap = orgDynMap;
	}

	public Long getCurUserId() {
		return curUserId;
	}

	public void setCurUserId(Long curUserId) {
		this.curUserId = curUserId;
	}

	public Long getCurOrgId() {
		return curOrgId;
	}

	public void setCurOrgId(Long curOrgId) {
		this.curOrgId = curOrgId;
	}

	public Map<String, Set<Long>> getOrgAddUserAssignedMap() {
		return orgAddUserAssignedMap;
	}

	public void setOrgAddUserAssignedMap(Map<String, Set<Long>> orgAddUserAssignedMap) {
		this.orgAddUserAssignedMap = orgAddUserAssignedMap;
	}
}
