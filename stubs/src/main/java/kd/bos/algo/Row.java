// Stand-in for the host platform's Row: one row of a DataSet, its fields by name.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

	private final DynamicObject values;

	public Row(DynamicObject values) {
		this.values = values;
	}

	/**
	 * Null when the field is empty.
	 */
	public Long getLong(String field) {
		Object value = values.get(field);
		if (value == null || "".equals(value)) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public String getString(String field) {
		return values.getString(field);
	}
}
