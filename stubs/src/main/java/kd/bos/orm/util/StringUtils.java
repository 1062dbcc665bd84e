// Stand-in for the host platform's kd.bos.orm.util.StringUtils.
package kd.bos.orm.util;

public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Null, or a value whose text is empty.
	 */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().isEmpty();
	}
}
