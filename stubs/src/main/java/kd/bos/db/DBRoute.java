// Stand-in for the host platform's DBRoute: names the database a statement runs on.
package kd.bos.db;

public class DBRoute {

	public static final DBRoute permission = new DBRoute("permission");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}
}
