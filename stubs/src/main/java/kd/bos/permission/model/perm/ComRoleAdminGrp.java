// Stand-in for the host platform's ComRoleAdminGrp: an admin group assigned to a common role.
package kd.bos.permission.model.perm;

import java.util.Objects;

public class ComRoleAdminGrp {

	private String adminGroupId;

	private String roleId;

	private String entryId;

	private Boolean modifiable;

	public String getAdminGroupId() {
		return adminGroupId;
	}

	public void setAdminGroupId(String adminGroupId) {
		this.adminGroupId = adminGroupId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	public Boolean getModifiable() {
		return modifiable;
	}

	public void setModifiable(Boolean modifiable) {
		this.modifiable = modifiable;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ComRoleAdminGrp)) {
			return false;
		}
		ComRoleAdminGrp other = (ComRoleAdminGrp) o;
		return Objects.equals(adminGroupId, other.adminGroupId) && Objects.equals(roleId, other.roleId)
				&& Objects.equals(entryId, other.entryId) && Objects.equals(modifiable, other.modifiable);
	}

	@Override
	public int hashCode() {
		return Objects.hash(adminGroupId, roleId, entryId, modifiable);
	}
}
