// Stand-in for the host platform's AdmGrpOrgAddUser: a user added to an admin group's org scope.
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpOrgAddUser extends AdmGrpItem {

	private Long userId;

	public AdmGrpOrgAddUser() {
	}

	/**
	 * A row of the given group; the display fields (user number, name and phone) are not kept, as the stand-in reads none.
	 */
	public AdmGrpOrgAddUser(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, Long userId,
			String userNumber, String userName, String userPhone) {
		super(id, adminGroupId, adminGroupNum, adminGroupName);
		this.userId = userId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Override
	protected Object item() {
		return userId;
	}
}
