/*
 * Declares the calls a client can make on a statement held by a server, with the statement named
 * by the long handle passed first to every method. The method names and arguments follow
 * java.sql.Statement, but values that JDBC returns as objects come back here as a long or a
 * String. Every call can fail with SQLException.
 */
package com.dbmaker.jdbc.ws.IF;

import java.sql.SQLException;

/**
 * A statement on the server, addressed by its handle.
 */
public interface Statement {
	void addBatch(long index, String sql) throws SQLException;
	void cancel(long index) throws SQLException;
	void clearBatch(long index) throws SQLException;
	void clearWarnings(long index) throws SQLException;
	void close(long index) throws SQLException;
	boolean execute(long index, String sql) throws SQLException;
	int[] executeBatch(long index) throws SQLException;
	/**
	 * Returns a long rather than a java.sql.ResultSet; getResultSet uses the same return type.
	 */
	long executeQuery(long index, String sql) throws SQLException;
	int executeUpdate(long index, String sql) throws SQLException;
	int getFetchDirection(long index) throws SQLException;
	int getFetchSize(long index) throws SQLException;
	int getMaxFieldSize(long index) throws SQLException;
	int getMaxRows(long index) throws SQLException;
	boolean getMoreResults(long index) throws SQLException;
	/**
	 * Counterpart of JDBC getMoreResults(int current), with the current-result flag passed as a
	 * plain int.
	 */
	boolean getMoreResults2(long index, int current) throws SQLException;
	int getQueryTimeout(long index) throws SQLException;
	long getResultSet(long index) throws SQLException;
	int getResultSetConcurrency(long index) throws SQLException;
	int getResultSetHoldability(long index) throws SQLException;
	int getResultSetType(long index) throws SQLException;
	int getUpdateCount(long index) throws SQLException;
	/**
	 * Warnings come back as a single String rather than a SQLWarning chain.
	 */
	String getWarnings(long index) throws SQLException;
	boolean isClosed(long index) throws SQLException;
	void setCursorName(long index, String name) throws SQLException;
	void setFetchDirection(long index, int direction) throws SQLException;
	void setFetchSize(long index, int rows) throws SQLException;
	void setMaxFieldSize(long index, int max) throws SQLException;
	void setMaxRows(long index, int max) throws SQLException;
	void setQueryTimeout(long index, int seconds) throws SQLException;
}
