// Stand-in for the host platform's PermCtrlTypeService: the dimension values an administrator may manage, from the store.
package kd.bos.permission.service.permctrltype;

import java.util.Set;

import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.standin.AdminGroups;

public class PermCtrlTypeService {

	private PermCtrlTypeService() {
	}

	/**
	 * All values for a member of the top admin group; else, for the org dimension ({@code bos_org}),
	 * the asked ids within its groups' org scopes (see {@link AdminGroups}); none of another type.
	 */
	public static GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(GetHasPermPermCtrlObjReq req) {
		GetHasPermPermCtrlObjResp resp = new GetHasPermPermCtrlObjResp();
		resp.setHasAllDimPerm(AdminGroups.administersAll(req.getUserId()));
		Set<Long> orgIds = AdminGroups.orgIds(req.getUserId());
		for (Long dimId : req.getDimIds()) {
			if ("bos_org".equals(req.getDimType()) && orgIds.contains(dimId)) {
				resp.getHasPermDimSet().add(new Dim(req.getDimType(), dimId, false));
			}
		}
		return resp;
	}
}
