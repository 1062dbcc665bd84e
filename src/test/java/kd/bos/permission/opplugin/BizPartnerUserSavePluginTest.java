/*
 * Runs the bos_bizpartneruser save operation against a store with partner 7's admin row 11, row 14
 * of disabled user 15, and partner 9's row 16. The store also holds five users and an admin group
 * of user 100 that covers org 300 and extra user 20. save passes the run variables and the row
 * array. row builds a new partner-7 row in org 300, and messages lists the error messages in
 * reported order. The tests cover linking rows to users by phone, creating users, the per-row
 * validation rules, the one-admin rule and the org-scope check.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.bos.standin.Store;

class BizPartnerUserSavePluginTest {

	private static final String NEEDS_ADMIN = "商务伙伴需先设置一个管理员。";
	private static final String EXISTS = "该用户在当前商务伙伴下已存在。";

	/** Partner 7 has admin row 11 (user 9) and row 14 (user 15, disabled); user 100 administers org 300 and extra user 20. */
	private static Map<String, Object> save(String variables, String data) throws Exception {
		return Runner.run("""
				{"user": 100,
				 "store": {
				  "bos_usertype": [{"id": 1}, {"id": 2}, {"id": 3}, {"id": 6}, {"id": 7}],
				  "bos_user": [
				   {"id": 5, "name": "ann", "phone": "1381", "email": "", "enable": "1", "usertypes": [{"fbasedataid": {"id": 2}}]},
				   {"id": 6, "phone": "1389", "email": "", "enable": "0"},
				   {"id": 9, "phone": "1390", "email": "", "enable": "1"},
				   {"id": 15, "phone": "1360", "email": "", "enable": "0"},
				   {"id": 20, "phone": "1370", "email": "", "enable": "1", "usertypes": [{"fbasedataid": {"id": 1}}]}],
				  "bos_bizpartneruser": [
				   {"id": 11, "bizpartner": {"id": 7}, "org": {"id": 300}, "user": {"id": 9, "phone": "1390", "enable": "1"},
				    "phone": "1390", "email": "", "type": "2", "usertype": "2", "isadmin": true, "enable": "1"},
				   {"id": 14, "bizpartner": {"id": 7}, "org": {"id": 300}, "user": {"id": 15, "enable": "0"},
				    "phone": "1360", "email": "", "type": "2", "usertype": "2", "isadmin": false, "enable": "1"},
				   {"id": 16, "bizpartner": {"id": 9}, "user": {"id": 15}, "usertype": "3", "isadmin": true, "enable": "1"}],
				  "perm_admingroup": [{"id": 1, "level": 2}],
				  "perm_useradmingroup": [{"id": 1, "user": {"id": 100}, "usergroup": {"id": 1}}],
				  "perm_admingrouporg": [{"id": 1, "usergroup": {"id": 1}, "org": {"id": 300}}],
				  "perm_admingroupadduser": [{"id": 1, "usergroup": {"id": 1}, "user": {"id": 20}}]},
				 "entity": "bos_bizpartneruser", "operation": "save",
				 "plugins": ["kd.bos.permission.opplugin.BizPartnerUserSavePlugin"],
				 "variables": %s, "data": %s}
				""".formatted(variables, data));
	}

	/** A new row of partner 7 in org 300, with the given fields laid over it. */
	private static String row(String fields) {
		// The given fields come after the defaults, so a key such as phone, type or isadmin
		// appears twice. The expected messages show that the later value is the one taken.
		return "{\"bizpartner\": {\"id\": 7}, \"org\": {\"id\": 300}, \"phone\": \"\", \"email\": \"\", \"type\": \"2\", "
				+ "\"isadmin\": false, " + fields + "}";
	}

	private static List<Object> messages(Map<String, Object> out) {
		return ((List<?>) out.get("errors")).stream().map(e -> ((Map<?, ?>) e).get("message")).collect(Collectors.toList());
	}

	@Test
	void linksByPhoneCreatesANewUserAndEnablesALinkedOne() throws Exception {
		// Ann's phone 1381 matches existing user 5, who is renamed Ann. Bo's phone 1382 matches no
		// user, so a new user 21 is created with his email. Resaving existing row 14 enables its
		// disabled user 15.
		Map<String, Object> out = save("{}", "[" + row("\"phone\": \"1381\", \"username\": \"Ann\"") + ", "
				+ row("\"phone\": \"1382\", \"email\": \"bo@x.com\", \"username\": \"Bo\", \"type\": \"3,2\"")
				+ ", {\"id\": 14, \"username\": \"Cy\"}]");
		assertEquals(true, out.get("success"));
		List<?> rows = (List<?>) out.get("rows");
		// Returned rows keep store order, so indexes 3 and 4 are the two new rows after seeded
		// rows 11, 14 and 16.
		assertEquals(Map.of("id", 5L), ((Map<?, ?>) rows.get(3)).get("user"));
		assertEquals(Map.of("id", 21L), ((Map<?, ?>) rows.get(4)).get("user"));
		// The selected type "3,2" is stored as usertype "2,3", in ascending order.
		assertEquals("2,3", ((Map<?, ?>) rows.get(4)).get("usertype"));
		assertEquals("C", ((Map<?, ?>) rows.get(4)).get("status"));
		assertEquals("Ann", Store.find("bos_user", 5L).get("name"));
		assertEquals("bo@x.com", Store.find("bos_user", 21L).get("email"));
		// The new user's number is expected to equal its id 21.
		assertEquals(21L, Store.find("bos_user", 21L).get("number"));
		assertEquals("1", Store.find("bos_user", 15L).get("enable"));
		// User 15's seeded rows carry usertype 2 (row 14) and 3 (row 16), and the user ends with
		// "2,3".
		assertEquals("2,3", Store.find("bos_user", 15L).get("usertype"));
	}

	@Test
	void refusesEachRuleOnItsOwnRowAndSavesTheRest() throws Exception {
		// Each row breaks one rule, except the first 1383 row. The second 1383 row repeats a phone
		// within the batch. Partner 8 has no admin. Phone 1390 is user 9, who is already under
		// partner 7. Phone 1370 is user 20, who has usertype 1. Org 301 is outside admin 100's
		// orgs. The last row is existing row 14, changing both its type and its partner.
		Map<String, Object> out = save("{}", "[" + String.join(", ", row("\"bizpartner\": null"), row("\"phone\": \"1383\""),
				row("\"phone\": \"1383\""), row("\"phone\": \"1384\", \"type\": \"6\""),
				row("\"phone\": \"1385\", \"type\": \"1,2,3,1,2,3\""), row("\"phone\": \"1386\", \"type\": \"99\""),
				row("\"phone\": \"1387\", \"type\": \",\""), row("\"email\": \"bad\""),
				row("\"phone\": \"1388\", \"bizpartner\": {\"id\": 8}"), row("\"phone\": \"1390\""),
				row("\"phone\": \"1391\", \"bizpartner\": {\"id\": 7, \"internal_company\": {\"id\": 1}}"),
				row("\"phone\": \"1370\""), row("\"phone\": \"1392\", \"org\": {\"id\": 301}"), row("\"phone\": \"1389\""),
				"{\"id\": 14, \"type\": \"3\", \"bizpartner\": {\"id\": 8}}") + "]");
		// Row 14's three errors (changed type, changed partner, and partner 8 without an admin)
		// come first. The rest follow the order of the new rows.
		assertEquals(List.of("不允许修改类型。", "不允许修改商务伙伴。", NEEDS_ADMIN, "商务伙伴字段值不能为空。", EXISTS,
				"商务伙伴用户类型不允许设为机器人或管理员。", "“类型”不能超过5种，请重新选择。", "类型字段值有误。", "类型字段请至少选中一种。",
				"邮箱格式不正确。", NEEDS_ADMIN, EXISTS, "当前用户不是职员，不能选择内部商务伙伴，请先添加为“职员”或者修改“商务伙伴”。",
				"当前人员为内部职员，请重新选择设置了“内部业务单元”的“商务伙伴”。", "不在登录用户的管理员行政组织管辖范围之内。",
				"1389已被其他用户使用。"), messages(out));
		List<?> rows = (List<?>) out.get("rows");
		// Only the first 1383 row is added to the three seeded rows; every other row, including
		// row 14's change, is refused.
		assertEquals(4, rows.size());
		assertEquals("1383", ((Map<?, ?>) rows.get(3)).get("phone"));
	}

	@Test
	void findsAUserChosenDirectlyUnderThePartnerAndReportsAClearedPartner() throws Exception {
		// Clearing row 14's partner is reported as an empty partner. The new row names user 15
		// directly and is refused because row 14 already ties user 15 to partner 7, so no row is
		// added.
		Map<String, Object> out = save("{}", "[{\"id\": 14, \"bizpartner\": null}, " + row("\"user\": {\"id\": 15}") + "]");
		assertEquals(List.of("商务伙伴字段值不能为空。", EXISTS), messages(out));
		assertEquals(3, ((List<?>) out.get("rows")).size());
	}

	@Test
	void keepsOneAdminPerPartnerUnlessTheImportFlagIsSet() throws Exception {
		// Row 11 drops its admin flag while a new row claims one. Partner 7 would lose its only
		// admin and also gain a second, so both changes are refused.
		String data = "[{\"id\": 11, \"isadmin\": false}, " + row("\"phone\": \"1393\", \"isadmin\": true") + "]";
		assertEquals(List.of("该商务伙伴下必须存在一个管理员。", "该商务伙伴已存在一个管理员。"), messages(save("{}", data)));
		// With isAdmin "1" only the removal from row 11 is still refused, and the new row is saved
		// at index 3 as admin.
		Map<String, Object> out = save("{\"isAdmin\": \"1\"}", data);
		assertEquals(List.of(Map.of("pk", 11L, "message", "该商务伙伴下必须存在一个管理员。")), out.get("errors"));
		assertEquals(true, ((Map<?, ?>) ((List<?>) out.get("rows")).get(3)).get("isadmin"));
	}

	@Test
	void orgScopeLetsExtraUsersAndRowsWithoutOrgPassAndCanBeSkipped() throws Exception {
		// The first row's phone 1370 is user 20, whom admin 100's group lists as an extra user, so
		// org 301 does not stop it. The row without an org also passes. The third row, in org 301,
		// is refused, which leaves five rows.
		String data = "[" + row("\"phone\": \"1370\", \"org\": {\"id\": 301}, \"bizpartner\": {\"id\": 7, \"internal_company\": {\"id\": 1}}")
				+ ", " + row("\"phone\": \"1394\", \"org\": null") + ", " + row("\"phone\": \"1395\", \"org\": {\"id\": 301}") + "]";
		Map<String, Object> out = save("{}", data);
		assertEquals(List.of("不在登录用户的管理员行政组织管辖范围之内。"), messages(out));
		assertEquals(5, ((List<?>) out.get("rows")).size());
		// With skipadminscopepermission "true" the third row passes too, giving six rows.
		out = save("{\"skipadminscopepermission\": \"true\"}", data);
		assertEquals(true, out.get("success"));
		assertEquals(6, ((List<?>) out.get("rows")).size());
	}
}
