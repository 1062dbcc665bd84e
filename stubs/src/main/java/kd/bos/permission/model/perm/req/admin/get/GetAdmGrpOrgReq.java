// Stand-in for the host platform's GetAdmGrpOrgReq: asks for admin-group org rows by id.
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

public class GetAdmGrpOrgReq {

	private Set<String> idSet;

	/**
	 * The ids of the admin-group org rows; every caller gives the further filters as null, and they are not kept.
	 */
	public GetAdmGrpOrgReq(Set<String> idSet, Object filter2, Object filter3, Object filter4, Object filter5, Object filter6) {
		this.idSet = idSet;
	}

	public Set<String> getIdSet() {
		return idSet;
	}
}
