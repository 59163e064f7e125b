/*
 * Builds an XADataSource from the host, port and database given as arguments with a fixed user and
 * password, takes an XA connection and the plain JDBC connection it hands out, and runs ordinary
 * SQL over that connection. The JDBC connection is closed before the XA connection that produced
 * it.
 */
import dbmaker.jdbc.ws.client.XADataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Opens a connection through the driver's XADataSource, writes a few rows and reads them back.
 * Arguments: host, port and database of the server.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		XADataSource dataSource = new XADataSource();
		dataSource.setServerName(args[0]);
		// A non-numeric port throws NumberFormatException before any network call is made.
		dataSource.setPortNumber(Integer.parseInt(args[1]));
		dataSource.setDatabaseName(args[2]);
		dataSource.setUser("sa");
		dataSource.setPassword("sa");
		javax.sql.XAConnection xaConnection = dataSource.getXAConnection();
		Connection connection = xaConnection.getConnection();
		Statement statement = connection.createStatement();
		statement.execute("CREATE TABLE IF NOT EXISTS FRUIT(ID INT PRIMARY KEY, NAME VARCHAR(20))");
		// Emptying the table lets a rerun insert IDs 1 to 3 again without a primary key clash.
		statement.execute("DELETE FROM FRUIT");
		PreparedStatement insert = connection.prepareStatement("INSERT INTO FRUIT VALUES (?, ?)");
		String[] names = { "apple", "pear", "plum" };
		for (int i = 0; i < names.length; i++) {
			// IDs come from the loop counter plus one, so apple, pear and plum get 1, 2 and 3.
			insert.setInt(1, i + 1);
			insert.setString(2, names[i]);
			insert.executeUpdate();
		}
		ResultSet rows = statement.executeQuery("SELECT ID, NAME FROM FRUIT ORDER BY ID");
		while (rows.next()) {
			System.out.println(rows.getInt("ID") + " " + rows.getString("NAME"));
		}
		connection.close();
		xaConnection.close();
	}
}
