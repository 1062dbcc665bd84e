// Stand-in for the host platform's UserBusiRoleAfterDelReq: the deleted user / business-role assignments, by id.
package kd.bos.permission.model.perm.req.bat.afterdel;

import java.util.Map;

import kd.bos.permission.model.perm.userbusirole.UserBusiRole;
import kd.bos.permission.model.perm.req.PermOperationReq;

public class UserBusiRoleAfterDelReq extends PermOperationReq {

	private Map<String, UserBusiRole> delUserBusiRoleMap;

	public Map<String, UserBusiRole> getDelUserBusiRoleMap() {
		return delUserBusiRoleMap;
	}

	public void setDelUserBusiRoleMap(Map<String, UserBusiRole> delUserBusiRoleMap) {
		this.delUserBusiRoleMap = delUserBusiRoleMap;
	}
}
