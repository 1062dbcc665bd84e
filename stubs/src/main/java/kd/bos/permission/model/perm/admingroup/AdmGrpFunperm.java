// Stand-in for the host platform's AdmGrpFunperm: a function permission (app, entity, permission item) of an admin group.
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpFunperm extends AdmGrpItem {

	private String appId;

	private String entNum;

	private String permItemId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getEntNum() {
		return entNum;
	}

	public void setEntNum(String entNum) {
		this.entNum = entNum;
	}

	public String getPermItemId() {
		return permItemId;
	}

	public void setPermItemId(String permItemId) {
		this.permItemId = permItemId;
	}
}
