// Stand-in for the host platform's AdmGrpApp: an app assigned to an admin group.
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpApp extends AdmGrpItem {

	private String appId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
