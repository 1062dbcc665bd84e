// Stand-in for the host platform's UserBusiRole: one user / business-role assignment.
package kd.bos.permission.model.perm.userbusirole;

public class UserBusiRole {

	private Long userId;

	private Long busiRoleId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getBusiRoleId() {
		return busiRoleId;
	}

	public void setBusiRoleId(Long busiRoleId) {
		this.busiRoleId = busiRoleId;
	}
}
