// Stand-in for the host platform's database of entity rows: one in-memory store, rows per entity number.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {

	/**
	 * Rows live only in this static map for the life of the process, where a real database would
	 * keep them on disk.
	 */
	private static Map<String, Map<Object, DynamicObject>> rows = new LinkedHashMap<>();

	private Store() {
	}

	public static void clear() {
		rows = new LinkedHashMap<>();
	}

	public static Collection<DynamicObject> rows(String entity) {
		return rows.getOrDefault(entity, Collections.emptyMap()).values();
	}

	public static DynamicObject find(String entity, Object id) {
		return rows.getOrDefault(entity, Collections.emptyMap()).get(id);
	}

	/**
	 * Writes a copy of the row under its entity number and id.
	 */
	public static void put(DynamicObject row) {
		rows.computeIfAbsent(row.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
				.put(row.getPkValue(), copy(row));
	}

	public static void remove(String entity, Object id) {
		Map<Object, DynamicObject> byId = rows.get(entity);
		if (byId != null) {
			byId.remove(id);
		}
	}

	/**
	 * The next free id of an entity: one above its largest.
	 */
	public static long nextId(String entity) {
		long max = 0;
		for (Object id : rows.getOrDefault(entity, Collections.emptyMap()).keySet()) {
			if (id instanceof Long) {
				max = Math.max(max, (Long) id);
			}
		}
		return max + 1;
	}

	public static Map<String, Map<Object, DynamicObject>> snapshot() {
		Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
		rows.forEach((entity, byId) -> {
			Map<Object, DynamicObject> copies = new LinkedHashMap<>();
			byId.forEach((id, row) -> copies.put(id, copy(row)));
			copy.put(entity, copies);
		});
		return copy;
	}

	public static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
		rows = snapshot;
	}

	/**
	 * A deep copy: nested references, entries and lists are copied too.
	 */
	public static DynamicObject copy(DynamicObject row) {
		DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
		row.values().forEach((name, value) -> copy.set(name, copyValue(value)));
		copy.getDataEntityState().setFromDatabase(true);
		return copy;
	}

	private static Object copyValue(Object value) {
		if (value instanceof DynamicObject) {
			return copy((DynamicObject) value);
		}
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection copy = new DynamicObjectCollection();
			((DynamicObjectCollection) value).forEach(row -> copy.add(copy(row)));
			return copy;
		}
		if (value instanceof List) {
			return new ArrayList<>((List<?>) value);
		}
		return value;
	}
}
