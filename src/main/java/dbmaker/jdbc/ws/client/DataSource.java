/*
 * Holds the settings that reach the server and the database as plain fields with getters and
 * setters, defaulting to localhost on port 8080. The CommonDataSource log writer and login timeout
 * are only stored and returned here. getParentLogger is the one member that refuses.
 */
package dbmaker.jdbc.ws.client;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/**
 * The properties that name the server, the database and the user.
 */
public class DataSource extends ServiceClient implements javax.sql.CommonDataSource {
	/**
	 * User and password stay null until set.
	 */
	protected String user = null;
	protected String password = null;
	protected String serverName = "localhost";
	/**
	 * Default port when setPortNumber is never called.
	 */
	protected int portNumber = 8080;
	protected String databaseName = null;
	private PrintWriter logWriter = null;
	/**
	 * Zero until set; this class only stores the value.
	 */
	private int loginTimeout = 0;

	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	public int getPortNumber() {
		return portNumber;
	}
	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}
	public String getDatabaseName() {
		return databaseName;
	}
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return logWriter;
	}
	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		logWriter = out;
	}
	@Override
	public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}
	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		loginTimeout = seconds;
	}
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Reuses the message built by JDBCErrorNotSupport but throws
		// SQLFeatureNotSupportedException, the type this member declares.
		throw new SQLFeatureNotSupportedException(JDBCErrorNotSupport(SERVICE_CLASSNAME, "getParentLogger()").getMessage());
	}
}
