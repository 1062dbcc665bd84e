// Stand-in for the host platform's kd.bos.util.StringUtils.
package kd.bos.util;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}
}
