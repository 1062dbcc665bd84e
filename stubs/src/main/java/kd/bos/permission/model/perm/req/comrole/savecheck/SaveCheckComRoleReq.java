// Stand-in for the host platform's SaveCheckComRoleReq: the input of a common-role function-permission save check.
package kd.bos.permission.model.perm.req.comrole.savecheck;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.PermItem;

public class SaveCheckComRoleReq {

	private boolean comRoleFromDB;

	private Map<String, Boolean> canModifyRoleIdMap;

	private List<PermItem> curUserOwnerPermItemList;

	private Set<String> adminChargeAppSet;

	private DynamicObject curComRoleDyn;

	private Map<Object, DynamicObject> entDynMap;

	private Map<Object, DynamicObject> permitemDynMap;

	private String curAppId;

	private String curEntNum;

	private String curPermItemId;

	public boolean isComRoleFromDB() {
		return comRoleFromDB;
	}

	public void setComRoleFromDB(boolean comRoleFromDB) {
		this.comRoleFromDB = comRoleFromDB;
	}

	public Map<String, Boolean> getCanModifyRoleIdMap() {
		return canModifyRoleIdMap;
	}

	public void setCanModifyRoleIdMap(Map<String, Boolean> canModifyRoleIdMap) {
		this.canModifyRoleIdMap = canModifyRoleIdMap;
	}

	public List<PermItem> getCurUserOwnerPermItemList() {
		return curUserOwnerPermItemList;
	}

	public void setCurUserOwnerPermItemList(List<PermItem> curUserOwnerPermItemList) {
		this.curUserOwnerPermItemList = curUserOwnerPermItemList;
	}

	public Set<String> getAdminChargeAppSet() {
		return adminChargeAppSet;
	}

	public void setAdminChargeAppSet(Set<String> adminChargeAppSet) {
		this.adminChargeAppSet = adminChargeAppSet;
	}

	public DynamicObject getCurComRoleDyn() {
		return curComRoleDyn;
	}

	public void setCurComRoleDyn(DynamicObject curComRoleDyn) {
		this.curComRoleDyn = curComRoleDyn;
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
}
