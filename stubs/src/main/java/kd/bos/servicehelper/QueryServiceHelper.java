// Stand-in for the host platform's QueryServiceHelper: flat query rows from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {

	private QueryServiceHelper() {
	}

	/**
	 * One flat row per matching stored row, holding the selected fields ({@code a.b} walks a
	 * reference); a reference field gives its id.
	 */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (DynamicObject row : Store.rows(entityName)) {
			if (QFilter.matchesAll(filters, row)) {
				DynamicObject flat = new DynamicObject(new DynamicObjectType(entityName));
				for (String field : selectFields.split(",")) {
					Object value = row.get(field.trim());
					flat.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
				}
				result.add(flat);
			}
		}
		return result;
	}

	/**
	 * The rows of {@link #query} as a DataSet; the algorithm key and the order are not used.
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return new DataSet(query(entityName, selectFields, filters).stream().map(Row::new).iterator());
	}
}
