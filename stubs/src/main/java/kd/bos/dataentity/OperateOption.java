// Stand-in for the host platform's OperateOption: the operation's named string variables.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

	private final Map<String, String> variables = new LinkedHashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	/**
	 * The variable's value, or null when it is not set.
	 */
	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public String getVariableValue(String name, String defaultValue) {
		return variables.getOrDefault(name, defaultValue);
	}
}
