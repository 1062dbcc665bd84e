// Stand-in for the host platform's AdmGrpOrgAddUser: a user added to an admin group's org scope.
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpOrgAddUser extends AdmGrpItem {

	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
