// Stand-in for the host platform's PermBusiRoleLogHelper: the before-image of business roles for the permission log.
package kd.bos.permission.log.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.standin.Rows;

public class PermBusiRoleLogHelper {

	private PermBusiRoleLogHelper() {
	}

	/**
	 * Role id → the stored {@code perm_bizrole} row; roles not stored are left out. The two flags
	 * are not used by the stand-in.
	 */
	public static Map<String, Object> busiRoleEventImage(Set<String> roleIds, boolean flag1, boolean flag2) {
		return Rows.image("perm_bizrole", roleIds);
	}
}
