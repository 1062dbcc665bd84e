// Stand-in for the host platform's PermCommonUtil: the host's permission settings, from the runner's settings.
package kd.bos.permission.cache.util;

import java.util.Map;

import kd.bos.standin.Host;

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
}
