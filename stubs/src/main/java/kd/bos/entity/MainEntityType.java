// Stand-in for the host platform's MainEntityType: an entity's display name and its properties' display names.
package kd.bos.entity;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {

	private final JsonNode metadata;

	MainEntityType(JsonNode metadata) {
		this.metadata = metadata;
	}

	public LocaleString getDisplayName() {
		return new LocaleString(metadata.path("name").asText());
	}

	/**
	 * The property of that key, or null when the entity has none.
	 */
	public IDataEntityProperty findProperty(String key) {
		JsonNode name = metadata.path("properties").path(key);
		return name.isMissingNode() ? null : () -> new LocaleString(name.asText());
	}
}
