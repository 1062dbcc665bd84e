// Stand-in for the host platform's ListUtil: writes ids as the list inside an SQL in( ).
package kd.bos.permission.cache.util;

import java.util.Set;
import java.util.stream.Collectors;

public class ListUtil {

	private ListUtil() {
	}

	/**
	 * The ids joined by commas, e.g. 5 and 8 give {@code 5,8}; no ids give an empty text.
	 */
	public static String getSqlList(Set<Long> ids) {
		return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
	}
}
