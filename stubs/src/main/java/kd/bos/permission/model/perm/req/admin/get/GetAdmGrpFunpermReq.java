// Stand-in for the host platform's GetAdmGrpFunpermReq: asks for admin-group function permission rows by id.
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

public class GetAdmGrpFunpermReq {

	private Set<String> idSet;

	/**
	 * The ids of the admin-group function permission rows; every caller gives the further filters as null, and they are not kept.
	 */
	public GetAdmGrpFunpermReq(Set<String> idSet, Object filter2, Object filter3, Object filter4, Object filter5, Object filter6, Object filter7, Object filter8, Object filter9) {
		this.idSet = idSet;
	}

	public Set<String> getIdSet() {
		return idSet;
	}
}
