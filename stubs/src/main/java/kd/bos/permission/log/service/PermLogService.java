// Stand-in for the host platform's PermLogService: the permission-log business types, from the stored perm_logbusitype rows.
package kd.bos.permission.log.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.standin.Store;

public class PermLogService {

	private PermLogService() {
	}

	/**
	 * The type whose {@code number} is the given one, described by its {@code name}; null when none is stored.
	 */
	public static PermLogBusiType getPermLogBusiType(String busiType) {
		for (DynamicObject row : Store.rows("perm_logbusitype")) {
			if (Objects.equals(busiType, row.getString("number"))) {
				return new PermLogBusiType(busiType, row.getString("name"));
			}
		}
		return null;
	}
}
