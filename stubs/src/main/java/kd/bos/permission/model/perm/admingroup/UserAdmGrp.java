// Stand-in for the host platform's UserAdmGrp: a user's membership of an admin group, with the group's level.
package kd.bos.permission.model.perm.admingroup;

public class UserAdmGrp extends AdmGrpItem {

	private Long userId;

	private int adminLevel;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public int getAdminLevel() {
		return adminLevel;
	}

	public void setAdminLevel(int adminLevel) {
		this.adminLevel = adminLevel;
	}

	@Override
	protected Object item() {
		return userId;
	}
}
