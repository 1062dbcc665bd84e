// Stand-in for the host platform's UserServiceHelper: adds, updates, enables, disables and deletes users (bos_user rows in the store).
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.permission.model.UserParam;
import kd.bos.standin.Store;

/**
 * Each call fills success and msg on every user it is given; a user id that is not stored fails.
 */
public class UserServiceHelper {

	private static final String ENTITY = "bos_user";

	private UserServiceHelper() {
	}

	/**
	 * Writes the non-null values of each data map on the user (a new, enabled user when the id is 0)
	 * and sets the id. A phone or e-mail that another user already holds is refused.
	 */
	public static void addOrUpdate(List<UserParam> users) {
		for (UserParam user : users) {
			DynamicObject row;
			if (user.getId() == 0) {
				row = new DynamicObject(new DynamicObjectType(ENTITY));
				row.set("id", Store.nextId(ENTITY));
				row.set("enable", "1");
			} else if ((row = stored(user)) == null) {
				continue;
			}
			String taken = taken(row, user.getDataMap());
			if (taken != null) {
				done(user, taken);
				continue;
			}
			DynamicObject written = row;
			user.getDataMap().forEach((name, value) -> {
				if (value != null) {
					written.set(name, value);
				}
			});
			Store.put(row);
			user.setId((Long) row.getPkValue());
			done(user, null);
		}
	}

	public static void enable(List<UserParam> users) {
		setEnable(users, "1");
	}

	public static void disable(List<UserParam> users) {
		setEnable(users, "0");
	}

	/**
	 * Deletes the users; an administrator (user type 7) is refused.
	 */
	public static void delete(List<UserParam> users) {
		for (UserParam user : users) {
			DynamicObject row = stored(user);
			if (row == null) {
				continue;
			}
			DynamicObjectCollection types = row.getDynamicObjectCollection("usertypes");
			if (types != null && types.stream().anyMatch(t -> "7".equals(String.valueOf(t.get("fbasedataid.id"))))) {
				done(user, "用户是管理员，不能删除。");
				continue;
			}
			Store.remove(ENTITY, row.getPkValue());
			done(user, null);
		}
	}

	private static void setEnable(List<UserParam> users, String enable) {
		for (UserParam user : users) {
			DynamicObject row = stored(user);
			if (row != null) {
				row.set("enable", enable);
				Store.put(row);
				done(user, null);
			}
		}
	}

	/**
	 * A copy of the stored user, or null after failing the call.
	 */
	private static DynamicObject stored(UserParam user) {
		DynamicObject row = Store.find(ENTITY, user.getId());
		if (row == null) {
			done(user, "用户" + user.getId() + "不存在。");
			return null;
		}
		return Store.copy(row);
	}

	private static String taken(DynamicObject row, Map<String, Object> dataMap) {
		for (String field : new String[] { "phone", "email" }) {
			Object value = dataMap.get(field);
			if (value == null || value.toString().isBlank()) {
				continue;
			}
			for (DynamicObject other : Store.rows(ENTITY)) {
				if (!other.getPkValue().equals(row.getPkValue()) && value.equals(other.get(field))) {
					return value + "已被其他用户使用。";
				}
			}
		}
		return null;
	}

	private static void done(UserParam user, String failure) {
		user.setSuccess(failure == null);
		user.setMsg(failure == null ? "" : failure);
	}
}
