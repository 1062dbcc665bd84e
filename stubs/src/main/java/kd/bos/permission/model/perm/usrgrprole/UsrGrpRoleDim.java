// Stand-in for the host platform's UsrGrpRoleDim: one user-group / common-role assignment with its dimension.
package kd.bos.permission.model.perm.usrgrprole;

public class UsrGrpRoleDim {

	private Long usrGrpId;

	private String roleId;

	private String dimType;

	private Long dimId;

	public Long getUsrGrpId() {
		return usrGrpId;
	}

	public void setUsrGrpId(Long usrGrpId) {
		this.usrGrpId = usrGrpId;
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
