// Stand-in for the host platform's DB: runs the project's SQL as written on the in-process H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.standin.Database;

public class DB {

	private DB() {
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, new Object[0], handler);
	}

	/**
	 * The SQL with its {@code ?} parameters bound in order.
	 */
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (Connection connection = Database.connect();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				return handler.handle(rs);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(route.getRouteKey() + ": " + e.getMessage(), e);
		}
	}
}
