// Stand-in for the host platform's BizAppServiceHelp: the app a form belongs to, from the stored bos_entityobject rows.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Rows;

public class BizAppServiceHelp {

	private BizAppServiceHelp() {
	}

	/**
	 * The {@code bizapp} of the entity whose id (its number) is the form number; null when unknown.
	 */
	public static String getAppIdByFormNum(String formNum) {
		DynamicObject entity = Rows.find("bos_entityobject", formNum);
		return entity == null ? null : entity.getString("bizapp_id");
	}
}
