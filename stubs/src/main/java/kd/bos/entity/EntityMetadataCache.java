// Stand-in for the host platform's EntityMetadataCache: entity types with the display names the runner's metadata gives.
package kd.bos.entity;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.standin.Host;

public class EntityMetadataCache {

	private EntityMetadataCache() {
	}

	/**
	 * The entity's type; an entity the metadata does not name has none and fails, as in the host.
	 */
	public static MainEntityType getDataEntityType(String entityNumber) {
		JsonNode metadata = Host.metadata(entityNumber);
		if (metadata.isMissingNode()) {
			throw new IllegalArgumentException("no metadata for entity " + entityNumber);
		}
		return new MainEntityType(metadata);
	}
}
