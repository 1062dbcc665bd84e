// Stand-in for the host platform's RowDataModel: reads and writes the fields of one row, the row context.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class RowDataModel {

	private DynamicObject row;

	public RowDataModel(String entityKey, DynamicObjectType entityType) {
	}

	public void setRowContext(DynamicObject row) {
		this.row = row;
	}

	public Object getValue(String name) {
		return row.get(name);
	}

	public void setValue(String name, Object value) {
		row.set(name, value);
	}
}
