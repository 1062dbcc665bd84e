// Stand-in for the host platform's PermRoleLogHelper: the before-image of common roles for the permission log.
package kd.bos.permission.log.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.standin.Rows;

public class PermRoleLogHelper {

	private PermRoleLogHelper() {
	}

	/**
	 * Role id → the stored {@code perm_role} row with its entries; roles not stored are left out.
	 * The two flags are not used by the stand-in.
	 */
	public static Map<String, Object> commRoleEventImage(Set<String> roleIds, boolean flag1, boolean flag2) {
		return Rows.image("perm_role", roleIds);
	}
}
