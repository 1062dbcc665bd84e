// Stand-in for the host platform's AdmGrpOrg: an org in an admin group's scope.
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpOrg extends AdmGrpItem {

	private Long orgId;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
