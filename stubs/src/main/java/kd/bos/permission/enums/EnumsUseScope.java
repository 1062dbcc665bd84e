// Stand-in for the host platform's EnumsUseScope: a common role's use scope as stored in its usescope field.
package kd.bos.permission.enums;

public enum EnumsUseScope {

	/**
	 * Used by the admin groups assigned to the role.
	 */
	ASSIGN("2");

	private final String type;

	EnumsUseScope(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
