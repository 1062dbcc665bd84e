// Stand-in for the host platform's AppHelper: an app's metadata from the stored bos_devportal_bizapp rows.
package kd.bos.permission.cache.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppInfo;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

public class AppHelper {

	private AppHelper() {
	}

	/**
	 * The app whose id, or else whose number, is the given one; null when there is none.
	 */
	public static AppInfo getMetaAppInfo(String appIdOrNumber) {
		if (appIdOrNumber == null) {
			return null;
		}
		DynamicObject app = Rows.find("bos_devportal_bizapp", appIdOrNumber);
		for (DynamicObject row : Store.rows("bos_devportal_bizapp")) {
			if (app == null && Objects.equals(appIdOrNumber, row.getString("number"))) {
				app = row;
			}
		}
		if (app == null) {
			return null;
		}
		AppInfo info = new AppInfo();
		info.setId(String.valueOf(app.getPkValue()));
		info.setNumber(app.getString("number"));
		info.setName(new LocaleString(app.getString("name")));
		info.setCloudId(app.getString("bizcloud_id"));
		return info;
	}
}
