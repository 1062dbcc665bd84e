// Stand-in for the host platform's DelCheckComRoleReq: the input of a common-role function-permission delete check.
package kd.bos.permission.model.perm.req.comrole.delcheck;

import java.util.Map;

import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;

public class DelCheckComRoleReq {

	private ComRoleFuncPerm curComRoleFuncPerm;

	private Map<String, Boolean> canModifyRoleIdMap;

	public ComRoleFuncPerm getCurComRoleFuncPerm() {
		return curComRoleFuncPerm;
	}

	public void setCurComRoleFuncPerm(ComRoleFuncPerm curComRoleFuncPerm) {
		this.curComRoleFuncPerm = curComRoleFuncPerm;
	}

	public Map<String, Boolean> getCanModifyRoleIdMap() {
		return canModifyRoleIdMap;
	}

	public void setCanModifyRoleIdMap(Map<String, Boolean> canModifyRoleIdMap) {
		this.canModifyRoleIdMap = canModifyRoleIdMap;
	}
}
