// Stand-in for the host platform's AdminSchemeHelper: the enabled admin scheme, from the store's perm_adminscheme rows.
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class AdminSchemeHelper {

	private AdminSchemeHelper() {
	}

	/**
	 * The id of the {@code perm_adminscheme} row whose {@code enable} is set, or null when none is.
	 */
	public static Long getCurEnableSchemeId() {
		for (DynamicObject scheme : Store.rows("perm_adminscheme")) {
			if (scheme.getBoolean("enable")) {
				return (Long) scheme.getPkValue();
			}
		}
		return null;
	}
}
