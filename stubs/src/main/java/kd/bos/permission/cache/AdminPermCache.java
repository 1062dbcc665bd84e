// Stand-in for the host platform's AdminPermCache: the apps an admin is in charge of, from the stored rows.
package kd.bos.permission.cache;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

public class AdminPermCache {

	private AdminPermCache() {
	}

	/**
	 * The app ids of the {@code perm_admingroupapp} rows of the user's admin groups. The second
	 * argument (always null from the project) is not used.
	 */
	public static Set<String> getAdminChargeApps(long userId, String cloudId) {
		Set<String> groups = Rows.adminGroupIdsOf(userId);
		Set<String> apps = new LinkedHashSet<>();
		for (DynamicObject row : Store.rows("perm_admingroupapp")) {
			if (groups.contains(String.valueOf(row.get("usergroup_id"))) && row.get("app_id") != null) {
				apps.add(row.getString("app_id"));
			}
		}
		return apps;
	}
}
