// Stand-in for the host platform's row lookups shared by several permission services: rows by string id, plain images, an admin's groups.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class Rows {

	private Rows() {
	}

	/**
	 * The stored row whose id, as a string, is the given one; null when there is none.
	 */
	public static DynamicObject find(String entity, String id) {
		for (DynamicObject row : Store.rows(entity)) {
			if (String.valueOf(row.getPkValue()).equals(id)) {
				return row;
			}
		}
		return null;
	}

	/**
	 * The stored rows among the ids, keyed by the id string.
	 */
	public static Map<Object, DynamicObject> byId(String entity, Collection<String> ids) {
		Map<Object, DynamicObject> rows = new LinkedHashMap<>();
		for (String id : ids) {
			DynamicObject row = find(entity, id);
			if (row != null) {
				rows.put(id, Store.copy(row));
			}
		}
		return rows;
	}

	/**
	 * A before-image of the stored rows among the ids: id → the row as plain maps and lists.
	 */
	public static Map<String, Object> image(String entity, Set<String> ids) {
		Map<String, Object> image = new LinkedHashMap<>();
		for (String id : ids) {
			DynamicObject row = find(entity, id);
			if (row != null) {
				image.put(id, plain(row));
			}
		}
		return image;
	}

	/**
	 * A row (or entry, or list) as plain maps and lists.
	 */
	public static Object plain(Object value) {
		if (value instanceof DynamicObject) {
			Map<String, Object> map = new LinkedHashMap<>();
			((DynamicObject) value).values().forEach((name, v) -> map.put(name, plain(v)));
			return map;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<>();
			((Collection<?>) value).forEach(v -> list.add(plain(v)));
			return list;
		}
		return value;
	}

	/**
	 * The ids (as strings) of the admin groups the user belongs to, from {@code perm_useradmingroup}.
	 */
	public static Set<String> adminGroupIdsOf(long userId) {
		Set<String> groups = new LinkedHashSet<>();
		AdminGroups.groupsOf(userId).forEach(id -> groups.add(String.valueOf(id)));
		return groups;
	}
}
