// Stand-in for the host platform's PermCommonUtil: the host's permission settings, from the runner's settings.
package kd.bos.permission.cache.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.standin.Host;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

public class PermCommonUtil {

	private PermCommonUtil() {
	}

	/**
	 * Setting {@code roleDataRuleNewModel}: whether roles keep their data rules in the new tables (default true).
	 */
	public static boolean hasEnableRoleDataRuleNewModel() {
		return Host.setting("roleDataRuleNewModel", true);
	}

	/**
	 * Setting {@code permLog}: whether the permission log is on (default false).
	 */
	public static boolean isEnablePermLog() {
		return Host.setting("permLog", false);
	}

	/**
	 * Setting {@code entityOperService}: whether the permission entities' operation services run (default true).
	 */
	public static boolean permEnableEntityOperservice(Map<String, String> variables) {
		return Host.setting("entityOperService", true);
	}

	/**
	 * The stored rows asked for: common roles ({@code perm_role}) by id, entities
	 * ({@code bos_entityobject}, whose id is the entity number) by number, permission items
	 * ({@code perm_permitem}) by id; admin groups ({@code perm_admingroup}), orgs ({@code bos_org}) and users
	 * ({@code bos_user}) by their Long id. A set not given gives an empty map. The apps asked for are not loaded:
	 * the callers read them through {@code AppHelper}.
	 */
	public static GetBaseDataDynMapResp getBaseDataDynMap(GetBaseDataDynMapReq req) {
		GetBaseDataDynMapResp resp = new GetBaseDataDynMapResp();
		resp.setComRoleDynMap(Rows.byId("perm_role", req.getComRoleIdSet() == null ? Set.of() : req.getComRoleIdSet()));
		resp.setEntDynMap(Rows.byId("bos_entityobject", req.getEntNumSet() == null ? Set.of() : req.getEntNumSet()));
		resp.setPermItemDynMap(Rows.byId("perm_permitem", req.getPermItemIdSet() == null ? Set.of() : req.getPermItemIdSet()));
		resp.setAdmGrpDynMap(byLongId("perm_admingroup", req.getAdmGrpIdSet()));
		resp.setOrgDynMap(byLongId("bos_org", req.getOrgIdSet()));
		resp.setUserDynMap(byLongId("bos_user", req.getUserIdSet()));
		return resp;
	}

	private static Map<Object, DynamicObject> byLongId(String entity, Set<Long> ids) {
		Map<Object, DynamicObject> rows = new LinkedHashMap<>();
		for (Long id : ids == null ? Set.<Long>of() : ids) {
			DynamicObject row = Store.find(entity, id);
			if (row != null) {
				rows.put(id, Store.copy(row));
			}
		}
		return rows;
	}

	/**
	 * Setting {@code adminLevelLimit}: the deepest level of admin group that may be created (default 10).
	 */
	public static int getAdminLevelLimit() {
		return Host.setting("adminLevelLimit", 10);
	}
}
