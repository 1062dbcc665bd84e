// Stand-in for the host platform's AdmGrpOrgAddUserService: the users added to admin groups (perm_admingroupadduser: usergroup, user) from the store; after a delete or save it records the request.
package kd.bos.permission.service.admingroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.standin.AdminGroups;
import kd.bos.standin.RecordingPermExt;
import kd.bos.standin.Store;

public class AdmGrpOrgAddUserService extends RecordingPermExt {

	private static final String ENTITY = "perm_admingroupadduser";

	/**
	 * The rows among the request's ids, by row id.
	 */
	public static Map<Long, AdmGrpOrgAddUser> getAdmGrpOrgAddUserMap(GetAdmGrpOrgAddUserReq req) {
		return AdminGroups.byId(ENTITY, req.getIdSet(), AdmGrpOrgAddUserService::item);
	}

	/**
	 * The rows among the request's ids, by admin group.
	 */
	public static Map<Long, Set<AdmGrpOrgAddUser>> getAdmGrpOrgAddUserSetMap(GetAdmGrpOrgAddUserReq req) {
		return AdminGroups.byGroup(ENTITY, req.getIdSet(), AdmGrpOrgAddUserService::item);
	}

	/**
	 * For each group number among the given ones: the users added to that group.
	 */
	public static Map<String, Set<Long>> getAdmGrpUserIdSetMap(Set<String> admGrpNumSet) {
		Map<String, Set<Long>> users = new HashMap<>();
		for (DynamicObject row : Store.rows(ENTITY)) {
			DynamicObject group = AdminGroups.group(row.get("usergroup_id"));
			if (group != null && admGrpNumSet.contains(group.getString("number"))) {
				users.computeIfAbsent(group.getString("number"), k -> new HashSet<>()).add((Long) row.get("user_id"));
			}
		}
		return users;
	}

	/**
	 * The users the current user may add to a group (see {@link AdminGroups#pickableUserIds}), less the excluded.
	 */
	public static Set<PermUser> orgAddUserF7AddRange(Set<Long> excludeUserIdSet) {
		Set<PermUser> users = new HashSet<>();
		for (Long userId : AdminGroups.pickableUserIds(RequestContext.get().getCurrUserId())) {
			if (!excludeUserIdSet.contains(userId)) {
				users.add(new PermUser(userId));
			}
		}
		return users;
	}

	private static AdmGrpOrgAddUser item(DynamicObject row) {
		AdmGrpOrgAddUser item = new AdmGrpOrgAddUser();
		item.setUserId((Long) row.get("user_id"));
		return item;
	}
}
