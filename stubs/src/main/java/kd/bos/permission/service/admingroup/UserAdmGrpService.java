// Stand-in for the host platform's UserAdmGrpService: users' memberships of admin groups (perm_useradmingroup: user, usergroup), with the group's level from the store; after a delete or save it records the request.
package kd.bos.permission.service.admingroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.admingroup.UserAdmGrp;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.standin.AdminGroups;
import kd.bos.standin.RecordingPermExt;

public class UserAdmGrpService extends RecordingPermExt {

	private static final String ENTITY = "perm_useradmingroup";

	/**
	 * The rows among the request's ids, by row id.
	 */
	public static Map<Long, UserAdmGrp> getUserAdmGrpMap(GetUserAdmGrpReq req) {
		return AdminGroups.byId(ENTITY, req.getIdSet(), UserAdmGrpService::item);
	}

	/**
	 * The rows among the request's ids, by admin group.
	 */
	public static Map<Long, Set<UserAdmGrp>> getUserAdmGrpSetMap(GetUserAdmGrpReq req) {
		return AdminGroups.byGroup(ENTITY, req.getIdSet(), UserAdmGrpService::item);
	}

	/**
	 * For each group: the users the current user may make its members (see {@link AdminGroups#pickableUserIds}),
	 * less its members.
	 */
	public static Map<Long, Set<PermUser>> getAdmGrpAddUserF7Map(Set<Long> admGrpIdSet) {
		List<Long> pickable = AdminGroups.pickableUserIds(RequestContext.get().getCurrUserId());
		Map<Long, Set<PermUser>> users = new HashMap<>();
		for (Long groupId : admGrpIdSet) {
			Set<Long> members = AdminGroups.usersOf(groupId);
			Set<PermUser> range = new HashSet<>();
			pickable.stream().filter(userId -> !members.contains(userId)).forEach(userId -> range.add(new PermUser(userId)));
			users.put(groupId, range);
		}
		return users;
	}

	private static UserAdmGrp item(DynamicObject row) {
		UserAdmGrp item = new UserAdmGrp();
		item.setUserId((Long) row.get("user_id"));
		DynamicObject group = AdminGroups.group(row.get("usergroup_id"));
		item.setAdminLevel(group == null ? 0 : (int) group.getLong("level"));
		return item;
	}
}
