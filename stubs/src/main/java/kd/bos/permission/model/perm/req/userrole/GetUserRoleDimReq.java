// Stand-in for the host platform's GetUserRoleDimReq: which user / common-role assignments to read.
package kd.bos.permission.model.perm.req.userrole;

import java.util.Set;

public class GetUserRoleDimReq {

	private final Set<String> ids;

	/**
	 * The project asks by the rows' ids (query type 2) and passes null for each other filter; the
	 * stand-in reads only the ids.
	 */
	public GetUserRoleDimReq(int queryType, Set<String> ids, Object... otherFilters) {
		this.ids = ids;
	}

	public Set<String> getIds() {
		return ids;
	}
}
