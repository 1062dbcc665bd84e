// Stand-in for the host platform's GetBaseDataDynMapReq: which base data rows to load, by id or number.
package kd.bos.permission.model.perm.req.common;

import java.util.Set;

public class GetBaseDataDynMapReq {

	private Set<String> comRoleIdSet;

	private Set<String> entNumSet;

	private Set<String> permItemIdSet;

	public Set<String> getComRoleIdSet() {
		return comRoleIdSet;
	}

	public void setComRoleIdSet(Set<String> comRoleIdSet) {
		this.comRoleIdSet = comRoleIdSet;
	}

	public Set<String> getEntNumSet() {
		return entNumSet;
	}

	public void setEntNumSet(Set<String> entNumSet) {
		this.entNumSet = entNumSet;
	}

	public Set<String> getPermItemIdSet() {
		return permItemIdSet;
	}

	public void setPermItemIdSet(Set<String> permItemIdSet) {
		this.permItemIdSet = permItemIdSet;
	}
}
