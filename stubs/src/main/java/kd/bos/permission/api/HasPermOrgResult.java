// Stand-in for the host platform's HasPermOrgResult: the orgs a user has permission on, or all of them.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

	private final boolean allOrgPerm;

	private final List<Long> hasPermOrgs;

	public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
		this.allOrgPerm = allOrgPerm;
		this.hasPermOrgs = hasPermOrgs;
	}

	public boolean hasAllOrgPerm() {
		return allOrgPerm;
	}

	public List<Long> getHasPermOrgs() {
		return hasPermOrgs;
	}
}
