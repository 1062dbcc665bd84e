// Stand-in for the host platform's UserRoleService: user / common-role assignments from the store; afterDel records its request.
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.standin.RecordingPermExt;
import kd.bos.standin.Rows;

public class UserRoleService extends RecordingPermExt {

	/**
	 * The asked {@code perm_userrole_multype} rows by id: {@code user}, {@code role} and the
	 * dimension {@code itemclasstypefield} / {@code itemclass}.
	 */
	public static Map<String, UserRoleDim> getUserRoleDimMap(GetUserRoleDimReq req) {
		Map<String, UserRoleDim> map = new HashMap<>();
		Rows.byId("perm_userrole_multype", req.getIds()).forEach((id, row) -> {
			UserRoleDim dim = new UserRoleDim();
			dim.setUserId(row.getLong("user_id"));
			dim.setRoleId(row.getString("role_id"));
			dim.setDimType(row.getString("itemclasstypefield"));
			dim.setDimId(row.getLong("itemclass_id"));
			map.put((String) id, dim);
		});
		return map;
	}
}
