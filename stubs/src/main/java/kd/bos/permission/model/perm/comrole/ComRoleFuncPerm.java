// Stand-in for the host platform's ComRoleFuncPerm: one function permission of a common role (app, entity, permission item).
package kd.bos.permission.model.perm.comrole;

import java.util.Objects;

public class ComRoleFuncPerm {

	private String roleId;

	private String roleNumber;

	private String entryId;

	private String cloudNumber;

	private String appId;

	private String entityNumber;

	private String permItemId;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleNumber() {
		return roleNumber;
	}

	public void setRoleNumber(String roleNumber) {
		this.roleNumber = roleNumber;
	}

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	public String getCloudNumber() {
		return cloudNumber;
	}

	public void setCloudNumber(String cloudNumber) {
		this.cloudNumber = cloudNumber;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getPermItemId() {
		return permItemId;
	}

	public void setPermItemId(String permItemId) {
		this.permItemId = permItemId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ComRoleFuncPerm)) {
			return false;
		}
		ComRoleFuncPerm other = (ComRoleFuncPerm) o;
		return Objects.equals(roleId, other.roleId) && Objects.equals(roleNumber, other.roleNumber)
				&& Objects.equals(entryId, other.entryId) && Objects.equals(cloudNumber, other.cloudNumber)
				&& Objects.equals(appId, other.appId) && Objects.equals(entityNumber, other.entityNumber)
				&& Objects.equals(permItemId, other.permItemId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(roleId, roleNumber, entryId, cloudNumber, appId, entityNumber, permItemId);
	}
}
