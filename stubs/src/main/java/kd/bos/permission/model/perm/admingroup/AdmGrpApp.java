// Stand-in for the host platform's AdmGrpApp: an app assigned to an admin group.
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpApp extends AdmGrpItem {

	private String appId;

	public AdmGrpApp() {
	}

	/**
	 * A row of the given group; the display fields (app number and name) are not kept, as the stand-in reads none.
	 */
	public AdmGrpApp(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, String appId, String appNumber,
			String appName) {
		super(id, adminGroupId, adminGroupNum, adminGroupName);
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	protected Object item() {
		return appId;
	}
}
