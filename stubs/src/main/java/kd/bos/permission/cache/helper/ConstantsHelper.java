// Stand-in for the host platform's ConstantsHelper: the operation button names written to the permission log.
package kd.bos.permission.cache.helper;

public class ConstantsHelper {

	private ConstantsHelper() {
	}

	public static String getSave() {
		return "保存";
	}

	public static String getDel() {
		return "删除";
	}

	public static String getImportData() {
		return "引入数据";
	}
}
