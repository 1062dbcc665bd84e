// Stand-in for the host platform's BusinessDataServiceHelper: loads entity rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * Every load gives copies of the whole stored rows; the selected fields are not narrowed.
 */
public class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject row : Store.rows(entityName)) {
			if (QFilter.matchesAll(filters, row)) {
				rows.add(Store.copy(row));
			}
		}
		return rows.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] rows = load(entityName, selectProperties, filters);
		return rows.length == 0 ? null : rows[0];
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return loadFromCache(entityName, null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
			QFilter[] filters) {
		Map<Object, DynamicObject> rows = new LinkedHashMap<>();
		for (DynamicObject row : load(entityName, selectProperties, filters)) {
			rows.put(row.getPkValue(), row);
		}
		return rows;
	}

	/**
	 * The stored rows among the given ids, by id.
	 */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> rows = new LinkedHashMap<>();
		for (Object pk : pks) {
			DynamicObject row = loadSingleFromCache(pk, entityName);
			if (row != null) {
				rows.put(row.getPkValue(), row);
			}
		}
		return rows;
	}

	/**
	 * A new, unsaved row of the entity.
	 */
	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(new DynamicObjectType(entityName));
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(entityName, null, new QFilter[] { new QFilter("id", "=", pk) });
	}
}
