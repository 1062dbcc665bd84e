// Stand-in for the host platform's OrmLocaleValue: the value of a multilingual text property; the stand-in keeps the current language's text.
package kd.bos.dataentity.entity;

import com.fasterxml.jackson.annotation.JsonValue;

public class OrmLocaleValue {

	private final String value;

	public OrmLocaleValue(String value) {
		this.value = value;
	}

	/**
	 * The text, as {@link DynamicObject#getString(String)} and the runner's output give it.
	 */
	@JsonValue
	@Override
	public String toString() {
		return value;
	}
}
