// Stand-in for the host platform's ComRoleOperationReq: what the common-role function-permission service receives after a save or delete.
package kd.bos.permission.model.perm.req.comrole.get;

import java.util.Map;

import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.req.PermOperationReq;

public class ComRoleOperationReq extends PermOperationReq {

	private Map<String, ComRole> preComRoleBaseMap;

	public Map<String, ComRole> getPreComRoleBaseMap() {
		return preComRoleBaseMap;
	}

	public void setPreComRoleBaseMap(Map<String, ComRole> preComRoleBaseMap) {
		this.preComRoleBaseMap = preComRoleBaseMap;
	}
}
