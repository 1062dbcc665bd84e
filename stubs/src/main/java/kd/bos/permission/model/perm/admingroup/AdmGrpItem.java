// Stand-in for the host platform's admin-group row beans: the fields they share (the row's id, its group and the group's admin scheme).
package kd.bos.permission.model.perm.admingroup;

import java.util.Objects;

public abstract class AdmGrpItem {

	private Long id;

	private Long adminGroupId;

	private String adminGroupNum;

	private String adminGroupName;

	private Long adminScheme;

	protected AdmGrpItem() {
	}

	/**
	 * A row of the given group; the scheme is set apart.
	 */
	protected AdmGrpItem(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName) {
		this.id = id;
		this.adminGroupId = adminGroupId;
		this.adminGroupNum = adminGroupNum;
		this.adminGroupName = adminGroupName;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getAdminGroupId() {
		return adminGroupId;
	}

	public void setAdminGroupId(Long adminGroupId) {
		this.adminGroupId = adminGroupId;
	}

	public String getAdminGroupNum() {
		return adminGroupNum;
	}

	public void setAdminGroupNum(String adminGroupNum) {
		this.adminGroupNum = adminGroupNum;
	}

	public String getAdminGroupName() {
		return adminGroupName;
	}

	public void setAdminGroupName(String adminGroupName) {
		this.adminGroupName = adminGroupName;
	}

	public Long getAdminScheme() {
		return adminScheme;
	}

	public void setAdminScheme(Long adminScheme) {
		this.adminScheme = adminScheme;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		AdmGrpItem other = (AdmGrpItem) o;
		return Objects.equals(id, other.id) && Objects.equals(adminGroupId, other.adminGroupId)
				&& Objects.equals(item(), other.item());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), id, adminGroupId, item());
	}

	/**
	 * What the row grants (an app, an org, a user, ...), so that rows not yet saved differ by it.
	 */
	protected abstract Object item();
}
