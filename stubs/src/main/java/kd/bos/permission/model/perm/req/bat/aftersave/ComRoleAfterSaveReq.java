// Stand-in for the host platform's ComRoleAfterSaveReq: what the common-role service receives after a save (the changes to apply per role).
package kd.bos.permission.model.perm.req.bat.aftersave;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.PermOperationReq;

public class ComRoleAfterSaveReq extends PermOperationReq {

	private Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap;

	private Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap;

	private Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap;

	private Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap;

	private Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap;

	private Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap;

	private Map<String, DataRulesInfo> willDelDrMap;

	private Map<String, DataRulesInfo> willAddDrMap;

	private Map<String, List<NewDrPerm>> willDelDrPermMap;

	private Map<String, List<NewDrPerm>> willAddDrPermMap;

	private Map<String, List<NewDrPrPerm>> willDelDrPrMap;

	private Map<String, List<NewDrPrPerm>> willAddDrPrMap;

	private Set<String> willDelAdmGroupRoleIdSet;

	private Map<String, Set<ComRoleAdminGrp>> willAddAdmGrpMap;

	public Map<String, Set<ComRoleFuncPerm>> getWillDelFuncPermMap() {
		return willDelFuncPermMap;
	}

	public void setWillDelFuncPermMap(Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap) {
		this.willDelFuncPermMap = willDelFuncPermMap;
	}

	public Map<String, Set<ComRoleFuncPerm>> getWillAddFuncPermMap() {
		return willAddFuncPermMap;
	}

	public void setWillAddFuncPermMap(Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap) {
		this.willAddFuncPermMap = willAddFuncPermMap;
	}

	public Map<String, Set<ComRoleFieldPermScheme>> getWillDelFpsMap() {
		return willDelFpsMap;
	}

	public void setWillDelFpsMap(Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap) {
		this.willDelFpsMap = willDelFpsMap;
	}

	public Map<String, Set<ComRoleFieldPermScheme>> getWillAddFpsMap() {
		return willAddFpsMap;
	}

	public void setWillAddFpsMap(Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap) {
		this.willAddFpsMap = willAddFpsMap;
	}

	public Map<String, Set<ComRoleFieldPerm>> getWillDelRoleFieldPermMap() {
		return willDelRoleFieldPermMap;
	}

	public void setWillDelRoleFieldPermMap(Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap) {
		this.willDelRoleFieldPermMap = willDelRoleFieldPermMap;
	}

	public Map<String, Set<ComRoleFieldPerm>> getWillAddRoleFieldPermMap() {
		return willAddRoleFieldPermMap;
	}

	public void setWillAddRoleFieldPermMap(Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap) {
		this.willAddRoleFieldPermMap = willAddRoleFieldPermMap;
	}

	public Map<String, DataRulesInfo> getWillDelDrMap() {
		return willDelDrMap;
	}

	public void setWillDelDrMap(Map<String, DataRulesInfo> willDelDrMap) {
		this.willDelDrMap = willDelDrMap;
	}

	public Map<String, DataRulesInfo> getWillAddDrMap() {
		return willAddDrMap;
	}

	public void setWillAddDrMap(Map<String, DataRulesInfo> willAddDrMap) {
		this.willAddDrMap = willAddDrMap;
	}

	public Map<String, List<NewDrPerm>> getWillDelDrPermMap() {
		return willDelDrPermMap;
	}

	public void setWillDelDrPermMap(Map<String, List<NewDrPerm>> willDelDrPermMap) {
		this.willDelDrPermMap = willDelDrPermMap;
	}

	public Map<String, List<NewDrPerm>> getWillAddDrPermMap() {
		return willAddDrPermMap;
	}

	public void setWillAddDrPermMap(Map<String, List<NewDrPerm>> willAddDrPermMap) {
		this.willAddDrPermMap = willAddDrPermMap;
	}

	public Map<String, List<NewDrPrPerm>> getWillDelDrPrMap() {
		return willDelDrPrMap;
	}

	public void setWillDelDrPrMap(Map<String, List<NewDrPrPerm>> willDelDrPrMap) {
		this.willDelDrPrMap = willDelDrPrMap;
	}

	public Map<String, List<NewDrPrPerm>> getWillAddDrPrMap() {
		return willAddDrPrMap;
	}

	public void setWillAddDrPrMap(Map<String, List<NewDrPrPerm>> willAddDrPrMap) {
		this.willAddDrPrMap = willAddDrPrMap;
	}

	public Set<String> getWillDelAdmGroupRoleIdSet() {
		return willDelAdmGroupRoleIdSet;
	}

	public void setWillDelAdmGroupRoleIdSet(Set<String> willDelAdmGroupRoleIdSet) {
		this.willDelAdmGroupRoleIdSet = willDelAdmGroupRoleIdSet;
	}

	public Map<String, Set<ComRoleAdminGrp>> getWillAddAdmGrpMap() {
		return willAddAdmGrpMap;
	}

	public void setWillAddAdmGrpMap(Map<String, Set<ComRoleAdminGrp>> willAddAdmGrpMap) {
		this.willAddAdmGrpMap = willAddAdmGrpMap;
	}
}
