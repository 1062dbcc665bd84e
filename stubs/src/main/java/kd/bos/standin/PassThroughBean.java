// Stand-in for the host platform's models the project only passes on: each keeps the JSON properties it is read from.
package kd.bos.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * The project reads these models from option variables with Jackson and hands them to a service
 * without looking inside, so the stand-in keeps whatever properties they carry and writes them back.
 */
public abstract class PassThroughBean {

	private final Map<String, Object> properties = new LinkedHashMap<>();

	@JsonAnyGetter
	public Map<String, Object> getProperties() {
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && properties.equals(((PassThroughBean) o).properties);
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}
}
