// Stand-in for the host platform's UserUtils: whether a user (bos_user in the store) has a user type.
package kd.bos.base.utils.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Store;

public class UserUtils {

	private UserUtils() {
	}

	/**
	 * Looks at the stored user's {@code usertypes} (the given object's when it is not stored).
	 */
	public static boolean checkUserType(DynamicObject user, Long typeId) {
		if (user == null) {
			return false;
		}
		DynamicObject stored = Store.find("bos_user", user.getPkValue());
		DynamicObjectCollection types = (stored == null ? user : stored).getDynamicObjectCollection("usertypes");
		if (types != null) {
			for (DynamicObject type : types) {
				DynamicObject baseData = type.getDynamicObject("fbasedataid");
				if (baseData != null && String.valueOf(typeId).equals(String.valueOf(baseData.getPkValue()))) {
					return true;
				}
			}
		}
		return false;
	}
}
