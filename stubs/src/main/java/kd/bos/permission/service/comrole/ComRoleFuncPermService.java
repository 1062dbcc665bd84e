// Stand-in for the host platform's ComRoleFuncPermService: common-role function permissions from the stored perm_rolefuncperm rows; as an after-operation service it records.
package kd.bos.permission.service.comrole;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.comrole.get.GetComRoleFuncPermReq;
import kd.bos.standin.RecordingPermExt;
import kd.bos.standin.Rows;

public class ComRoleFuncPermService extends RecordingPermExt {

	/**
	 * The stored records among the request's ids, grouped by role id.
	 */
	public static Map<String, Set<ComRoleFuncPerm>> getComRoleFuncPermSetMap(GetComRoleFuncPermReq req) {
		Map<String, Set<ComRoleFuncPerm>> byRole = new LinkedHashMap<>();
		getComRoleFuncPermMap(req).values()
				.forEach(perm -> byRole.computeIfAbsent(perm.getRoleId(), k -> new HashSet<>()).add(perm));
		return byRole;
	}

	/**
	 * The stored records among the request's ids, by record id.
	 */
	public static Map<String, ComRoleFuncPerm> getComRoleFuncPermMap(GetComRoleFuncPermReq req) {
		Map<String, ComRoleFuncPerm> byId = new LinkedHashMap<>();
		Rows.byId("perm_rolefuncperm", req.getIdSet()).forEach((id, row) -> byId.put((String) id, toPerm(row)));
		return byId;
	}

	private static ComRoleFuncPerm toPerm(DynamicObject row) {
		ComRoleFuncPerm perm = new ComRoleFuncPerm();
		perm.setEntryId(String.valueOf(row.getPkValue()));
		perm.setRoleId(row.getString("role_id"));
		DynamicObject role = Rows.find("perm_role", perm.getRoleId());
		perm.setRoleNumber(role == null ? null : role.getString("number"));
		perm.setAppId(row.getString("bizapp_id"));
		perm.setEntityNumber(row.getString("entity_id"));
		perm.setPermItemId(row.getString("permitem_id"));
		return perm;
	}
}
