// Stand-in for the host platform's DynamicObject: a map of properties with an entity type.
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * One data entity row. A reference to another entity is held as a nested DynamicObject;
 * {@code get("a.b")} walks references and {@code get("x_id")} is the id of reference {@code x}.
 */
public class DynamicObject {

	private final DynamicObjectType type;

	private final Map<String, Object> values = new LinkedHashMap<>();

	private final DataEntityState dataEntityState = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object get(String name) {
		int dot = name.indexOf('.');
		// A flat query row holds "a.b" as its own field.
		if (dot > 0 && !values.containsKey(name)) {
			Object ref = values.get(name.substring(0, dot));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
		}
		if (!values.containsKey(name) && name.endsWith("_id")) {
			Object ref = values.get(name.substring(0, name.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
		}
		return values.get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	/**
	 * A missing value is 0; a reference gives its id.
	 */
	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null || "".equals(value)) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * {@code true}, {@code "true"} and {@code "1"} are true.
	 */
	public boolean getBoolean(String name) {
		Object value = get(name);
		return Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(value);
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object getPkValue() {
		return values.get("id");
	}

	/**
	 * Whether the row was read from the store: the store's copies say so.
	 */
	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}

	/**
	 * The stand-in's own view of the properties, for the store and the runner.
	 */
	public Map<String, Object> values() {
		return Collections.unmodifiableMap(values);
	}
}
