// Stand-in for the host platform's PermItem: a permission item of an entity in an app.
package kd.bos.permission.model.perm;

import java.util.Objects;

public class PermItem {

	private String appId;

	private String appNumber;

	private String entityNumber;

	private String permItemId;

	private String permItemNumber;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppNumber() {
		return appNumber;
	}

	public void setAppNumber(String appNumber) {
		this.appNumber = appNumber;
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

	public String getPermItemNumber() {
		return permItemNumber;
	}

	public void setPermItemNumber(String permItemNumber) {
		this.permItemNumber = permItemNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PermItem)) {
			return false;
		}
		PermItem other = (PermItem) o;
		return Objects.equals(appId, other.appId) && Objects.equals(appNumber, other.appNumber)
				&& Objects.equals(entityNumber, other.entityNumber) && Objects.equals(permItemId, other.permItemId)
				&& Objects.equals(permItemNumber, other.permItemNumber);
	}

	@Override
	public int hashCode() {
		return Objects.hash(appId, appNumber, entityNumber, permItemId, permItemNumber);
	}
}
