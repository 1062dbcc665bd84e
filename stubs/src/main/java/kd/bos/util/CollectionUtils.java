// Stand-in for the host platform's kd.bos.util.CollectionUtils.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
