// Stand-in for the host platform's UserHelper: users by id, from the bos_user rows.
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.cache.model.User;
import kd.bos.standin.Store;

public class UserHelper {

	private UserHelper() {
	}

	/**
	 * The stored users among the ids, with their {@code name}; the stand-in keeps one language.
	 */
	public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, String lang) {
		Map<Long, User> users = new HashMap<>();
		for (DynamicObject row : Store.rows("bos_user")) {
			if (userIds.contains(row.getLong("id"))) {
				User user = new User();
				user.setFtruename(row.getString("name"));
				users.put(row.getLong("id"), user);
			}
		}
		return users;
	}
}
