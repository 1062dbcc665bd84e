// Stand-in for the host platform's FormHelper: the entities that a delete's reference check skips.
package kd.bos.permission.cache.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class FormHelper {

	private FormHelper() {
	}

	/**
	 * The given entity numbers, once each, in order.
	 */
	public static Set<String> getIgnoreRefEntNumSet(String[] entityNumbers) {
		return new LinkedHashSet<>(Arrays.asList(entityNumbers));
	}
}
