// Stand-in for the host platform's kd.bos.orm.util.CollectionUtils.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
