// Stand-in for the host platform's database: an in-process H2 database holding the tables the project's SQL names.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public final class Database {

	private static final String URL = "jdbc:h2:mem:permission;DB_CLOSE_DELAY=-1";

	private Database() {
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, "sa", "");
	}

	/**
	 * Drops everything, creates the tables of {@code permission-schema.sql} and runs the seed statements.
	 */
	public static void reset(List<String> seed) {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			statement.execute("DROP ALL OBJECTS");
			statement.execute("RUNSCRIPT FROM 'classpath:/permission-schema.sql'");
			for (String sql : seed) {
				statement.execute(sql);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
