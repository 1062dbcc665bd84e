// Stand-in for the host platform's GetHasPermPermCtrlObjResp: all dimension values, or the ones the administrator may manage.
package kd.bos.permission.model.perm.resp.permctrltype;

import java.util.HashSet;
import java.util.Set;

import kd.bos.permission.model.perm.Dim;

public class GetHasPermPermCtrlObjResp {

	private boolean hasAllDimPerm;

	private Set<Dim> hasPermDimSet = new HashSet<>();

	public boolean isHasAllDimPerm() {
		return hasAllDimPerm;
	}

	public void setHasAllDimPerm(boolean hasAllDimPerm) {
		this.hasAllDimPerm = hasAllDimPerm;
	}

	public Set<Dim> getHasPermDimSet() {
		return hasPermDimSet;
	}

	public void setHasPermDimSet(Set<Dim> hasPermDimSet) {
		this.hasPermDimSet = hasPermDimSet;
	}
}
