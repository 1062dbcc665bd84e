// Stand-in for the host platform's UserRoleDim: one user / common-role assignment with its dimension.
package kd.bos.permission.model.perm.userrole;

public class UserRoleDim {

	private Long userId;

	private String roleId;

	private String dimType;

	private Long dimId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getDimType() {
		return dimType;
	}

	public void setDimType(String dimType) {
		this.dimType = dimType;
	}

	public Long getDimId() {
		return dimId;
	}

	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}
}
