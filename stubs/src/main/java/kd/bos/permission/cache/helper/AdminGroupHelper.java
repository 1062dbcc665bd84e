// Stand-in for the host platform's AdminGroupHelper: admin groups and their users, for the permission log.
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.standin.AdminGroups;

public class AdminGroupHelper {

	private AdminGroupHelper() {
	}

	/**
	 * The stored groups among the ids, by id.
	 */
	public static Map<Long, AdmGroup> getAdmGroupInfoMap(Set<Long> admGroupIdSet) {
		return AdminGroups.infoMap(admGroupIdSet, AdmGroup::new);
	}

	/**
	 * The users of each group (the flag, true from every caller, is not used).
	 */
	public static Map<Long, Set<Long>> getAdmGrpUserIdSetMap(Set<Long> admGroupIdSet, boolean flag) {
		Map<Long, Set<Long>> users = new LinkedHashMap<>();
		admGroupIdSet.forEach(id -> users.put(id, AdminGroups.usersOf(id)));
		return users;
	}
}
