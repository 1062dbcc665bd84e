// Stand-in for the host platform's settings, metadata and after-operation services: what the runner's input gives and what the services receive.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

public final class Host {

	private static JsonNode settings = MissingNode.getInstance();

	private static JsonNode metadata = MissingNode.getInstance();

	private static final List<Map<String, Object>> REQUESTS = new ArrayList<>();

	private Host() {
	}

	/**
	 * Starts a run: the input's {@code settings} and {@code metadata}, and no request received yet.
	 */
	public static void reset(JsonNode settings, JsonNode metadata) {
		Host.settings = settings;
		Host.metadata = metadata;
		REQUESTS.clear();
	}

	/**
	 * A host setting, or the host's default when the input does not give it.
	 */
	public static boolean setting(String name, boolean defaultValue) {
		JsonNode value = settings.path(name);
		return value.isMissingNode() || value.isNull() ? defaultValue : value.asBoolean();
	}

	/**
	 * A numeric host setting, or the host's default when the input does not give it.
	 */
	public static int setting(String name, int defaultValue) {
		JsonNode value = settings.path(name);
		return value.isMissingNode() || value.isNull() ? defaultValue : value.asInt();
	}

	/**
	 * The display names of one entity: {@code name} and {@code properties} (property → name).
	 */
	public static JsonNode metadata(String entity) {
		return metadata.path(entity);
	}

	/**
	 * An after-operation service received a request.
	 */
	public static void record(String service, String method, Object request) {
		Map<String, Object> received = new LinkedHashMap<>();
		received.put("service", service);
		received.put("method", method);
		received.put("request", request);
		REQUESTS.add(received);
	}

	public static List<Map<String, Object>> requests() {
		return REQUESTS;
	}
}
