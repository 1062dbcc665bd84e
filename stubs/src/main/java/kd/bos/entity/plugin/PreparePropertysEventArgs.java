// Stand-in for the host platform's PreparePropertysEventArgs: the fields the plug-ins ask to load.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-memory store always loads whole rows, so the keys are collected and not needed.
 */
public class PreparePropertysEventArgs {

	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
