// Stand-in for the host platform's SaveServiceHelper: writes rows to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {

	private SaveServiceHelper() {
	}

	public static void save(DynamicObject[] rows) {
		for (DynamicObject row : rows) {
			Store.put(row);
		}
	}
}
