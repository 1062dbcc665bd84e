/*
 * Runs the admin-group save plugin for new and edited groups and checks the stored rows, the
 * errors and the single request handed to the admin group service. A new group takes its long
 * number, scheme, admin type and domain from its parent, while an edit keeps the stored number and
 * level. Subset changes go in as option variables keyed by group number and come out in the
 * request keyed by group id. Refused saves leave the seven stored groups as they were and hand
 * nothing on.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Saving an admin group with its subset changes, on the store of {@link AdmGrpSubsetSaveOpTest}. User 300 is in
 * A (11, long number ROOT.A, type 2), so may add groups below A and change C (13); user 500 is no administrator.
 */
class AdmGrpSaveOpTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static Map<String, Object> save(long user, String data, String extra) throws Exception {
		return AdmGrpSubsetSaveOpTest.save(user, "perm_admingroup", "AdmGrpSaveOp", data, extra);
	}

	/**
	 * The option variables holding subset changes: per variable, one group number and its items.
	 */
	private static String variables(Object... mapNumberItems) throws Exception {
		Map<String, String> variables = new LinkedHashMap<>();
		// Arguments come in triples of variable name, group number and item list, and each value
		// is itself a JSON string, so variables("willAddOrgMap", "N", List.of(Map.of("orgId", 7)))
		// gives "variables": {"willAddOrgMap":"{\"N\":[{\"orgId\":7}]}"}, with the trailing comma
		// the template needs; a repeated name keeps only its last triple.
		for (int i = 0; i < mapNumberItems.length; i += 3) {
			variables.put((String) mapNumberItems[i], MAPPER.writeValueAsString(Map.of(mapNumberItems[i + 1], mapNumberItems[i + 2])));
		}
		return "\"variables\": " + MAPPER.writeValueAsString(variables) + ",";
	}

	private static Map<?, ?> row(Map<String, Object> out, long id) {
		// The id is compared as a Long, so only a row whose id is a Long matches; no match throws
		// NoSuchElementException.
		return ((List<?>) out.get("rows")).stream().map(Map.class::cast).filter(r -> Long.valueOf(id).equals(r.get("id")))
				.findFirst().orElseThrow();
	}

	private static JsonNode request(Map<String, Object> out) {
		return ((JsonNode) out.get("requests")).get(0).get("request");
	}

	@Test
	void savesANewChildGroupWithWhatItTakesFromItsParentAndHandsOnItsChangesByItsId() throws Exception {
		Map<String, Object> out = save(300, "[{\"id\": 30, \"number\": \"N\", \"name\": \"New\", \"level\": 3, \"parent\": {\"id\": 11},"
				+ " \"isdomain\": true, \"domain\": {\"id\": 77}}]", variables("willAddOrgMap", "N", List.of(Map.of("orgId", 7))));
		assertEquals(List.of(), out.get("errors"));
		Map<?, ?> group = row(out, 30);
		// Group 30 gets ROOT.A.N from A's long number plus its own number, scheme 1 and admin type
		// 2 from A, keeps its submitted domain 77, and is a leaf, status C, enabled and its own
		// master.
		assertEquals("ROOT.A.N 3 1 2 true 77 true C 1 30", String.join(" ", List.of("longnumber", "level", "adminscheme", "admintype",
				"isdomain", "domain", "isleaf", "status", "enable", "masterid").stream().map(f -> String.valueOf(group.get(f))).toList()));
		JsonNode req = request(out);
		assertEquals("AdminGroupService perm_admingroup [\"30\"] 1", ((JsonNode) out.get("requests")).get(0).get("service").asText()
				+ " " + req.get("curFormNum").asText() + " "
				+ req.get("mainIdSet") + " " + req.get("alreadyCheckBusiParam").asText());
		// Changes submitted under number N arrive keyed by the new id 30, and willDelAppMap, which
		// no variable gave, still holds an empty list for it.
		assertEquals(7, req.get("willAddOrgMap").get("30").get(0).get("orgId").asLong());
		assertEquals("[]", req.get("willDelAppMap").get("30").toString());
	}

	@Test
	void aNewGroupUnderADomainBecomesADomainWithItsParentsDomain() throws Exception {
		Map<?, ?> group = row(save(300, "[{\"id\": 30, \"number\": \"N\", \"name\": \"New\", \"level\": 4, \"parent\": {\"id\": 16}}]", ""), 30);
		// Nothing marks group 30 as a domain, yet under the domain D it becomes one with D's id
		// 16.
		assertEquals("true 16", group.get("isdomain") + " " + group.get("domain"));
	}

	@Test
	void anEditChangesTheStoredGroupsNameAndHandsOnChangesGivenUnderTheSubmittedNumber() throws Exception {
		Map<String, Object> out = save(300, "[{\"id\": 13, \"number\": \"C2\", \"name\": \"C renamed\", \"description\": \"D\","
				+ " \"level\": 9, \"isdomain\": true}]", variables("willAddAppMap", "C2",
				List.of(Map.of("appId", "app1")), "willDelBizUnitMap", "C2", List.of(Map.of("orgId", 7))));
		assertEquals(List.of(), out.get("errors"));
		Map<?, ?> group = row(out, 13);
		// The submitted number C2 and level 9 give way to the stored C and 3, while name,
		// description and domain flag are taken.
		assertEquals("C C renamed D 3 true 0", String.join(" ", List.of("number", "name", "description", "level", "isdomain", "domain")
				.stream().map(f -> String.valueOf(group.get(f))).toList()));
		JsonNode req = request(out);
		assertEquals("app1 7", req.get("willAddAppMap").get("13").get(0).get("appId").asText() + " "
				+ req.get("willDelBizUnitMap").get("13").get(0).get("orgId").asText());
		// The variables left after the run are keyed by the stored number C, not C2.
		assertEquals(List.of("C"), List.copyOf(((Map<?, ?>) MAPPER.readValue(((Map<?, ?>) out.get("variables")).get("willAddAppMap").toString(), Map.class)).keySet()));
	}

	/**
	 * An empty number column reaches the test as null and is written as JSON null; user 300 in A
	 * may not work under ROOT, and level 3 breaks a limit of 2.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = { "500; 11; N; 3; 10; 当前用户不是管理员。", "300; 99; N; 3; 10; 该管理员组不存在。",
			"300; 15; N; 4; 10; 该管理员组“E”不属于当前虚拟管理员控制策略。",
			"300; 10; N; 2; 10; 当前分组“Root”不在您的控制范围内，您无权进行新增删除等操作。",
			"300; 11; ; 3; 10; 新增管理员分组编码或名称缺失[number=null, name=New]。", "300; 11; N; 3; 2; 只允许创建2级管理员。" })
	void refusesANewGroupAtTheFirstGroupRuleItBreaks(long user, long parent, String number, int level, int limit, String message)
			throws Exception {
		Map<String, Object> out = save(user, "[{\"id\": 30, \"number\": %s, \"name\": \"New\", \"level\": %d, \"parent\": {\"id\": %d}}]"
				.formatted(number == null ? "null" : "\"" + number + "\"", level, parent), "\"settings\": {\"adminLevelLimit\": " + limit + "},");
		assertEquals(List.of(message), AdmGrpSubsetSaveOpTest.messages(out));
		assertEquals(7, AdmGrpSubsetSaveOpTest.rowCount(out));
		assertEquals(0, ((JsonNode) out.get("requests")).size());
	}

	@Test
	void reportsEverySubsetItemOutsideTheParentsRangeTogetherAndSavesNothing() throws Exception {
		Map<String, Object> out = save(300, "[{\"id\": 30, \"number\": \"N\", \"name\": \"New\", \"level\": 3, \"parent\": {\"id\": 11}}]",
				variables("willAddFunpermMap", "N",
						List.of(Map.of("appId", "app1", "entNum", "ent1", "permItemId", "pi2")), "willAddBizUnitMap", "N",
						List.of(Map.of("orgId", 7)), "willAddOrgMap", "N", List.of(Map.of("orgId", 7), Map.of("orgId", 8)),
						"willAddOrgAddUserMap", "N", List.of(Map.of("userId", 501), Map.of("userId", 502)), "willAddAppMap", "N",
						List.of(Map.of("appId", "app2"))));
		// Business unit 7, org 7 and user 501 of org 7 pass since A holds them; pi2, org 8, user
		// 502 and app2 each give one message, in this order, and no row is saved.
		assertEquals(List.of("您在管理员组“New”的功能范围中没有以下权限：\r\nApp 1-Entity 1-Edit。", "管理员组“New”的上级分组管理范围中没有组织“Org 8”。",
				"当前分组“New”要分配的用户“U502”不在可选范围内。", "管理员组“New”的功能范围中没有应用“App 2”的权限。"),
				AdmGrpSubsetSaveOpTest.messages(out));
		assertEquals(7, AdmGrpSubsetSaveOpTest.rowCount(out));
	}

	@Test
	void withTheOperationServiceOffAGroupIsSavedUncheckedAndNothingIsHandedOn() throws Exception {
		Map<String, Object> out = save(500, "[{\"id\": 30, \"number\": \"N\", \"name\": \"New\", \"parent\": {\"id\": 11}}]",
				"\"settings\": {\"entityOperService\": false},");
		assertEquals(List.of(), out.get("errors"));
		assertEquals(8, AdmGrpSubsetSaveOpTest.rowCount(out));
		assertEquals(0, ((JsonNode) out.get("requests")).size());
	}
}
