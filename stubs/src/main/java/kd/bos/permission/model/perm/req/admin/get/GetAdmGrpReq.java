// Stand-in for the host platform's GetAdmGrpReq: asks for admin groups by id.
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

public class GetAdmGrpReq {

	private Set<Long> admGrpIdSet;

	public GetAdmGrpReq() {
	}

	/**
	 * The groups of those ids; the three options ask for more of each group, and the stand-in's groups always have all
	 * their fields, so they are not kept.
	 */
	public GetAdmGrpReq(Set<Long> admGrpIdSet, boolean option1, boolean option2, boolean option3) {
		this.admGrpIdSet = admGrpIdSet;
	}

	public Set<Long> getAdmGrpIdSet() {
		return admGrpIdSet;
	}

	public void setAdmGrpIdSet(Set<Long> admGrpIdSet) {
		this.admGrpIdSet = admGrpIdSet;
	}
}
