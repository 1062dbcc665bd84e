// Stand-in for the host platform's UserBusiRoleService: user / business-role assignments from the store; afterDel records its request.
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.model.perm.req.userbusirole.GetUserBusiRoleReq;
import kd.bos.permission.model.perm.userbusirole.UserBusiRole;
import kd.bos.standin.RecordingPermExt;
import kd.bos.standin.Rows;

public class UserBusiRoleService extends RecordingPermExt {

	/**
	 * The asked {@code perm_userbizrole} rows by id: {@code user} and {@code bizrole}.
	 */
	public static Map<String, UserBusiRole> getUserBusiRoleMap(GetUserBusiRoleReq req) {
		Map<String, UserBusiRole> map = new HashMap<>();
		Rows.byId("perm_userbizrole", req.getIds()).forEach((id, row) -> {
			UserBusiRole role = new UserBusiRole();
			role.setUserId(row.getLong("user_id"));
			role.setBusiRoleId(row.getLong("bizrole_id"));
			map.put((String) id, role);
		});
		return map;
	}
}
