// Stand-in for the host platform's GetAdmGrpBizUnitReq: asks for admin-group business unit rows by id.
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

public class GetAdmGrpBizUnitReq {

	private Set<String> idSet;

	/**
	 * The ids of the admin-group business unit rows; every caller gives the further filters as null, and they are not kept.
	 */
	public GetAdmGrpBizUnitReq(Set<String> idSet, Object filter2, Object filter3, Object filter4, Object filter5, Object filter6) {
		this.idSet = idSet;
	}

	public Set<String> getIdSet() {
		return idSet;
	}
}
