package com.dbmaker.jdbc.ws.IF;

import java.sql.SQLException;

/**
 * The server's XA data source.
 */
public interface XADataSource {
	long getXAConnection(String databaseName, String user, String password) throws SQLException;
}
