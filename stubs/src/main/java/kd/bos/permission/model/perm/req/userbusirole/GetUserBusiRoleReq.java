// Stand-in for the host platform's GetUserBusiRoleReq: which user / business-role assignments to read.
package kd.bos.permission.model.perm.req.userbusirole;

import java.util.Set;

public class GetUserBusiRoleReq {

	private final Set<String> ids;

	/**
	 * The project asks by the rows' ids (query type 2) and passes null for each other filter; the
	 * stand-in reads only the ids.
	 */
	public GetUserBusiRoleReq(int queryType, Set<String> ids, Object... otherFilters) {
		this.ids = ids;
	}

	public Set<String> getIds() {
		return ids;
	}
}
