// Stand-in for the host platform's AdmGrpBizUnit: a business unit of an admin group.
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpBizUnit extends AdmGrpItem {

	private Long orgId;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
