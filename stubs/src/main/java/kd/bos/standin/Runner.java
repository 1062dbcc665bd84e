// Stand-in for the host platform's start of an operation: reads one JSON input, runs the operation, prints the result.
package kd.bos.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Input: {@code user}, {@code store} (rows per entity number), {@code sql} (seed statements),
 * {@code entity}, {@code operation}, {@code plugins}, {@code variables}, {@code settings},
 * {@code metadata} and {@code data} (the rows; a row whose id is stored is that row with the given
 * fields laid over it). Output: {@code success}, {@code errors}, the {@code requests} the
 * after-operation services received, {@code variables} and the entity's {@code rows} in the store
 * after the run.
 */
public final class Runner {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Runner() {
	}

	public static void main(String[] args) throws Exception {
		String input = Files.readString(Path.of(args[0]));
		System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(run(input)));
	}

	public static Map<String, Object> run(String json) throws IOException, ReflectiveOperationException {
		JsonNode input = MAPPER.readTree(json);
		// Every run starts from an empty store, unlike the host's database, whose rows outlast a
		// single operation.
		Store.clear();
		for (Iterator<Map.Entry<String, JsonNode>> it = input.path("store").fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> entity = it.next();
			entity.getValue().forEach(row -> Store.put(toDynamicObject(entity.getKey(), row)));
		}
		List<String> sql = new ArrayList<>();
		input.path("sql").forEach(statement -> sql.add(statement.asText()));
		Database.reset(sql);
		Host.reset(input.path("settings"), input.path("metadata"));
		RequestContext.get().setCurrUserId(input.path("user").asLong());
		OperateOption option = OperateOption.create();
		input.path("variables").fields().forEachRemaining(v -> option.setVariableValue(v.getKey(), v.getValue().asText()));

		String entity = input.path("entity").asText();
		List<DynamicObject> dataEntities = new ArrayList<>();
		for (JsonNode row : input.path("data")) {
			DynamicObject stored = Store.find(entity, toValue("id", row.path("id")));
			if (stored == null) {
				DynamicObject created = new DynamicObject(new DynamicObjectType(entity));
				created.set("id", 0L);
				dataEntities.add(layOver(created, row));
			} else {
				dataEntities.add(layOver(Store.copy(stored), row));
			}
		}
		List<String> plugIns = new ArrayList<>();
		input.path("plugins").forEach(p -> plugIns.add(p.asText()));
		OperationResult result = OperationEngine.execute(entity, input.path("operation").asText(), plugIns, option,
				dataEntities.toArray(new DynamicObject[0]));

		Map<String, Object> output = new LinkedHashMap<>();
		output.put("success", result.isSuccess());
		List<Map<String, Object>> errors = new ArrayList<>();
		for (OperationResult.Error error : result.getErrors()) {
			Map<String, Object> e = new LinkedHashMap<>();
			e.put("pk", error.pk());
			if (error.billNo() != null) {
				e.put("billNo", error.billNo());
			}
			e.put("message", error.message());
			errors.add(e);
		}
		output.put("errors", errors);
		output.put("requests", MAPPER.valueToTree(Host.requests()));
		output.put("variables", option.getVariables());
		output.put("rows", Rows.plain(Store.rows(entity)));
		return output;
	}

	private static DynamicObject toDynamicObject(String entity, JsonNode node) {
		return layOver(new DynamicObject(new DynamicObjectType(entity)), node);
	}

	/**
	 * Sets each field of the JSON object on the row; a {@code name} or {@code description} text is a multilingual value,
	 * as the host's entities hold them.
	 */
	private static DynamicObject layOver(DynamicObject row, JsonNode node) {
		node.fields().forEachRemaining(field -> {
			Object value = toValue(field.getKey(), field.getValue());
			boolean multilingual = value instanceof String && List.of("name", "description").contains(field.getKey());
			row.set(field.getKey(), multilingual ? new OrmLocaleValue((String) value) : value);
		});
		return row;
	}

	/**
	 * An object is a reference (a nested row), an array of objects an entry, an integral number a Long.
	 */
	private static Object toValue(String name, JsonNode node) {
		if (node.isObject()) {
			return toDynamicObject(name, node);
		}
		if (node.isArray()) {
			if (node.size() > 0 && node.get(0).isObject()) {
				DynamicObjectCollection entry = new DynamicObjectCollection();
				node.forEach(row -> entry.add(toDynamicObject(name, row)));
				return entry;
			}
			List<Object> values = new ArrayList<>();
			node.forEach(value -> values.add(toValue(name, value)));
			return values;
		}
		if (node.isIntegralNumber()) {
			return node.asLong();
		}
		if (node.isNumber()) {
			return node.decimalValue();
		}
		if (node.isBoolean()) {
			return node.asBoolean();
		}
		return node.isTextual() ? node.asText() : null;
	}
}
