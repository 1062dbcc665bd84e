// Stand-in for the host platform's AdmGrpBizUnit: a business unit of an admin group.
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpBizUnit extends AdmGrpItem {

	private Long orgId;

	public AdmGrpBizUnit() {
	}

	/**
	 * A row of the given group; the display fields (org number, name, long number and whether its subordinates go with it) are not kept, as the stand-in reads none.
	 */
	public AdmGrpBizUnit(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, Long orgId, String orgNumber,
			String orgName, String orgLongNumber, boolean includeSub) {
		super(id, adminGroupId, adminGroupNum, adminGroupName);
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Override
	protected Object item() {
		return orgId;
	}
}
