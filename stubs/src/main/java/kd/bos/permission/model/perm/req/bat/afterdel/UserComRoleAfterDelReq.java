// Stand-in for the host platform's UserComRoleAfterDelReq: the deleted user / common-role assignments, by id.
package kd.bos.permission.model.perm.req.bat.afterdel;

import java.util.Map;

import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.permission.model.perm.req.PermOperationReq;

public class UserComRoleAfterDelReq extends PermOperationReq {

	private Map<String, UserRoleDim> delUserRoleDimMap;

	public Map<String, UserRoleDim> getDelUserRoleDimMap() {
		return delUserRoleDimMap;
	}

	public void setDelUserRoleDimMap(Map<String, UserRoleDim> delUserRoleDimMap) {
		this.delUserRoleDimMap = delUserRoleDimMap;
	}
}
