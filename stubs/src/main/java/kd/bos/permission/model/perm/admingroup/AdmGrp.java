// Stand-in for the host platform's AdmGrp: an admin group as AdmGroup gives it, with its admin scheme (0 when none).
package kd.bos.permission.model.perm.admingroup;

import kd.bos.permission.model.perm.AdmGroup;

public class AdmGrp extends AdmGroup {

	private long adminScheme;

	public long getAdminScheme() {
		return adminScheme;
	}

	public void setAdminScheme(long adminScheme) {
		this.adminScheme = adminScheme;
	}
}
