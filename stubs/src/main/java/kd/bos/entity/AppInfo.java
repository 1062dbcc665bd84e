// Stand-in for the host platform's AppInfo: an app's metadata (id, number, name, cloud).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

	private String id;

	private String number;

	private LocaleString name;

	private String cloudId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}
}
