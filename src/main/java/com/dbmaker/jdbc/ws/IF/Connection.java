/*
 * Declares the remote calls for one server-side connection, each taking that connection's handle
 * as index. Methods that answer a long return the handle of a new server object, which the client
 * wraps; the numbered variants carry JDBC overloads under their own names.
 */
package com.dbmaker.jdbc.ws.IF;

import java.sql.SQLException;

/**
 * A connection on the server, addressed by its handle.
 */
public interface Connection {
	String getClilcode(long index) throws SQLException;
	void clearWarnings(long index) throws SQLException;
	void close(long index) throws SQLException;
	void commit(long index) throws SQLException;
	long createStatement(long index) throws SQLException;
	/**
	 * The JDBC createStatement overload with result set type and concurrency, under a distinct
	 * name.
	 */
	long createStatement2(long index, int resultSetType, int resultSetConcurrency) throws SQLException;
	boolean getAutoCommit(long index) throws SQLException;
	String getCatalog(long index) throws SQLException;
	int getHoldability(long index) throws SQLException;
	long getMetaData(long index) throws SQLException;
	int getTransactionIsolation(long index) throws SQLException;
	/**
	 * The warning comes back as its text rather than as an SQLWarning object.
	 */
	String getWarnings(long index) throws SQLException;
	boolean isReadOnly(long index) throws SQLException;
	long prepareCall(long index, String sql) throws SQLException;
	long prepareStatement(long index, String sql) throws SQLException;
	/**
	 * The JDBC prepareStatement overload with result set type and concurrency, under a distinct
	 * name.
	 */
	long prepareStatement2(long index, String sql, int resultSetType, int resultSetConcurrency) throws SQLException;
	void rollback(long index) throws SQLException;
	void setAutoCommit(long index, boolean autoCommit) throws SQLException;
	void setHoldability(long index, int holdability) throws SQLException;
	void setTransactionIsolation(long index, int level) throws SQLException;
	long getHDBC(long index) throws SQLException;
}
