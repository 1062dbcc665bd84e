// Stand-in for the host platform's AdmGrpFunperm: a function permission (app, entity, permission item) of an admin group.
package kd.bos.permission.model.perm.admingroup;

import java.util.Arrays;

public class AdmGrpFunperm extends AdmGrpItem {

	private String appId;

	private String entNum;

	private String permItemId;

	public AdmGrpFunperm() {
	}

	/**
	 * A row of the given group; the display fields (numbers and names of the app, entity and permission item) are not kept, as the stand-in reads none.
	 */
	public AdmGrpFunperm(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, String appId,
			String appNumber, String appName, String entNum, String entName, String permItemId, String permItemNumber,
			String permItemName) {
		super(id, adminGroupId, adminGroupNum, adminGroupName);
		this.appId = appId;
		this.entNum = entNum;
		this.permItemId = permItemId;
	}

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

	@Override
	protected Object item() {
		return Arrays.asList(appId, entNum, permItemId);
	}
}
