// Stand-in for the host platform's AdminGroupService: admin groups from the store; after a delete it records the request.
package kd.bos.permission.service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq;
import kd.bos.standin.AdminGroups;
import kd.bos.standin.RecordingPermExt;

public class AdminGroupService extends RecordingPermExt {

	/**
	 * The stored groups among the request's ids, by id.
	 */
	public static Map<Long, AdmGrp> getAdmGrpMap(GetAdmGrpReq req) {
		Map<Long, AdmGrp> groups = new LinkedHashMap<>();
		for (Long id : req.getAdmGrpIdSet()) {
			DynamicObject row = AdminGroups.group(id);
			if (row != null) {
				AdmGrp group = new AdmGrp();
				group.setId(id);
				group.setNumber(row.getString("number"));
				group.setName(row.getString("name"));
				group.setLevel((int) row.getLong("level"));
				group.setAdminScheme(row.getLong("adminscheme"));
				groups.put(id, group);
			}
		}
		return groups;
	}

	/**
	 * The ids of the groups below the user's own groups; with {@code includeOwnGroups} (adding and deleting groups)
	 * the user's own groups too. The thread-cache flag does not change the answer.
	 */
	public static Set<String> getCanOperAdmGroupIdSet(long userId, boolean includeOwnGroups, String useThreadCache) {
		Set<Long> own = AdminGroups.groupsOf(userId);
		Set<Long> groups = new LinkedHashSet<>(includeOwnGroups ? own : Set.of());
		groups.addAll(AdminGroups.below(own));
		Set<String> ids = new LinkedHashSet<>();
		groups.forEach(id -> ids.add(String.valueOf(id)));
		return ids;
	}
}
