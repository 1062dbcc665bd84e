// Stand-in for the host platform's UsrGrpComRoleAfterDelReq: the deleted user-group / common-role assignments, by id.
package kd.bos.permission.model.perm.req.bat.afterdel;

import java.util.Map;

import kd.bos.permission.model.perm.usrgrprole.UsrGrpRoleDim;
import kd.bos.permission.model.perm.req.PermOperationReq;

public class UsrGrpComRoleAfterDelReq extends PermOperationReq {

	private Map<String, UsrGrpRoleDim> delUsrGrpRoleDimMap;

	public Map<String, UsrGrpRoleDim> getDelUsrGrpRoleDimMap() {
		return delUsrGrpRoleDimMap;
	}

	public void setDelUsrGrpRoleDimMap(Map<String, UsrGrpRoleDim> delUsrGrpRoleDimMap) {
		this.delUsrGrpRoleDimMap = delUsrGrpRoleDimMap;
	}
}
