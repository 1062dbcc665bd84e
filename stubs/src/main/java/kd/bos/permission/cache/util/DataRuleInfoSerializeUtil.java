// Stand-in for the host platform's DataRuleInfoSerializeUtil: reads a role's data-rule changes from their JSON text.
package kd.bos.permission.cache.util;

import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;

public class DataRuleInfoSerializeUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private DataRuleInfoSerializeUtil() {
	}

	public static Map<String, DataRulesInfo> fromJsonStrForDataRulesInfoMap(String json) {
		return read(json, new TypeReference<Map<String, DataRulesInfo>>() {
		});
	}

	public static Map<String, List<NewDrPerm>> fromJsonStrForNewDrPermMap(String json) {
		return read(json, new TypeReference<Map<String, List<NewDrPerm>>>() {
		});
	}

	public static Map<String, List<NewDrPrPerm>> fromJsonStrForNewDrPrPermMap(String json) {
		return read(json, new TypeReference<Map<String, List<NewDrPrPerm>>>() {
		});
	}

	private static <T> T read(String json, TypeReference<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
