// Stand-in for the host platform's UsrGrpRoleService: user-group / common-role assignments from the store; afterDel records its request.
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.model.perm.req.usrgrprole.GetUsrGrpRoleDimReq;
import kd.bos.permission.model.perm.usrgrprole.UsrGrpRoleDim;
import kd.bos.standin.RecordingPermExt;
import kd.bos.standin.Rows;

public class UsrGrpRoleService extends RecordingPermExt {

	/**
	 * The asked {@code perm_usrgrprole} rows by id: {@code usrgrpid}, {@code role} and the dimension
	 * {@code dimtype} / {@code dimid}.
	 */
	public static Map<String, UsrGrpRoleDim> getUsrGrpRoleDimMap(GetUsrGrpRoleDimReq req) {
		Map<String, UsrGrpRoleDim> map = new HashMap<>();
		Rows.byId("perm_usrgrprole", req.getIds()).forEach((id, row) -> {
			UsrGrpRoleDim dim = new UsrGrpRoleDim();
			dim.setUsrGrpId(row.getLong("usrgrpid_id"));
			dim.setRoleId(row.getString("role_id"));
			dim.setDimType(row.getString("dimtype"));
			dim.setDimId(row.getLong("dimid_id"));
			map.put((String) id, dim);
		});
		return map;
	}
}
