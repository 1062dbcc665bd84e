// Stand-in for the host platform's GetComRoleFuncPermReq: which common-role function-permission records to read.
package kd.bos.permission.model.perm.req.comrole.get;

import java.util.Set;

public class GetComRoleFuncPermReq {

	private final Set<String> idSet;

	/**
	 * The record ids, then eight further filters that the project always leaves null and the
	 * stand-in does not keep.
	 */
	public GetComRoleFuncPermReq(Set<String> idSet, Object filter2, Object filter3, Object filter4, Object filter5,
			Object filter6, Object filter7, Object filter8, Object filter9) {
		this.idSet = idSet;
	}

	public Set<String> getIdSet() {
		return idSet;
	}
}
