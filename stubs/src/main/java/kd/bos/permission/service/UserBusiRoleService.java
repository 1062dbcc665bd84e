// Stand-in for the host platform's UserBusiRoleService: user / business-role assignments from the store; afterDel records its request.
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.req.userbusirole.GetUserBusiRoleReq;
import kd.bos.permission.model.perm.userbusirole.UserBusiRole;
import kd.bos.standin.RecordingPermExt;
import kd.bos.standin.Store;

public class UserBusiRoleService extends RecordingPermExt {

	/**
	 * The asked {@code perm_userbizrole} rows by id: {@code user} and {@code bizrole}.
	 */
	public static Map<String, UserBusiRole> getUserBusiRoleMap(GetUserBusiRoleReq req) {
		Map<String, UserBusiRole> map = new HashMap<>();
		for (DynamicObject row : Store.rows("perm_userbizrole")) {
			if (req.getIds().contains(row.getString("id"))) {
				UserBusiRole role = new UserBusiRole();
				role.setUserId(row.getLong("user_id"));
				role.setBusiRoleId(row.getLong("bizrole_id"));
				map.put(row.getString("id"), role);
			}
		}
		return map;
	}
}
