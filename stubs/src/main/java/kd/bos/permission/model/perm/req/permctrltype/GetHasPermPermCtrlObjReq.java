// Stand-in for the host platform's GetHasPermPermCtrlObjReq: which of these dimension values may this administrator manage.
package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

public class GetHasPermPermCtrlObjReq {

	private final String dimType;

	private final long userId;

	private final Set<Long> dimIds;

	/**
	 * The project passes null as the last argument.
	 */
	public GetHasPermPermCtrlObjReq(String dimType, long userId, Set<Long> dimIds, Object filter) {
		this.dimType = dimType;
		this.userId = userId;
		this.dimIds = dimIds;
	}

	public String getDimType() {
		return dimType;
	}

	public long getUserId() {
		return userId;
	}

	public Set<Long> getDimIds() {
		return dimIds;
	}
}
