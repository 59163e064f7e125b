package com.dbmaker.jdbc.ws.IF;

import java.sql.SQLException;

/**
 * An XA connection on the server, addressed by its handle.
 */
public interface XAConnection {
	long getConnection(long index) throws SQLException;
	long getXAResource(long index) throws SQLException;
	void close(long index) throws SQLException;
}
