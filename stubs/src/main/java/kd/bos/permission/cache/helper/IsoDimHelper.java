// Stand-in for the host platform's IsoDimHelper: permission control types and dimension records, from the store.
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.standin.Store;

public class IsoDimHelper {

	private IsoDimHelper() {
	}

	/**
	 * The {@code perm_ctrltype} rows keyed by {@code number}, the dimension's entity number. The
	 * project passes null.
	 */
	public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(Object filter) {
		Map<String, PermCtrlType> types = new HashMap<>();
		for (DynamicObject row : Store.rows("perm_ctrltype")) {
			PermCtrlType type = new PermCtrlType();
			type.setName(row.getString("name"));
			types.put(row.getString("number"), type);
		}
		return types;
	}

	/**
	 * The stored rows of the dimension's entity among the ids, with their {@code name}.
	 */
	public static Map<Long, Dim> getDimMap(List<Long> dimIds, String dimType) {
		Map<Long, Dim> dims = new HashMap<>();
		for (DynamicObject row : Store.rows(dimType)) {
			if (dimIds.contains(row.getLong("id"))) {
				Dim dim = new Dim();
				dim.setDimType(dimType);
				dim.setDimId(row.getLong("id"));
				dim.setDimName(row.getString("name"));
				dims.put(dim.getDimId(), dim);
			}
		}
		return dims;
	}
}
