// Stand-in for the host platform's DB: runs the project's SQL as written on the in-process H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.standin.Database;

public class DB {

	private DB() {
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		try (Connection connection = Database.connect();
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			return handler.handle(rs);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(route.getRouteKey() + ": " + e.getMessage(), e);
		}
	}
}
