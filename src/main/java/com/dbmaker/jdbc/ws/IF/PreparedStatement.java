/*
 * Declares the remote calls for one server-side prepared statement. Each call takes the
 * statement's handle first, then the JDBC parameter index and value. executeQuery, getMetaData and
 * getParameterMetaData answer handles of new server objects rather than the objects themselves.
 */
package com.dbmaker.jdbc.ws.IF;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A prepared statement on the server, addressed by its handle.
 */
public interface PreparedStatement {
	boolean execute(long index) throws SQLException;
	/**
	 * Answers the handle of the server's result set, not the rows.
	 */
	long executeQuery(long index) throws SQLException;
	int executeUpdate(long index) throws SQLException;
	void addBatch(long index) throws SQLException;
	void clearParameters(long index) throws SQLException;
	void setNull(long index, int parameterIndex, int sqlType) throws SQLException;
	void setBoolean(long index, int parameterIndex, boolean x) throws SQLException;
	void setByte(long index, int parameterIndex, byte x) throws SQLException;
	void setShort(long index, int parameterIndex, short x) throws SQLException;
	void setInt(long index, int parameterIndex, int x) throws SQLException;
	void setLong(long index, int parameterIndex, long x) throws SQLException;
	void setFloat(long index, int parameterIndex, float x) throws SQLException;
	void setDouble(long index, int parameterIndex, double x) throws SQLException;
	void setBigDecimal(long index, int parameterIndex, BigDecimal x) throws SQLException;
	void setString(long index, int parameterIndex, String x) throws SQLException;
	void setBytes(long index, int parameterIndex, byte[] x) throws SQLException;
	void setDate(long index, int parameterIndex, Date x) throws SQLException;
	void setTime(long index, int parameterIndex, Time x) throws SQLException;
	void setTimestamp(long index, int parameterIndex, Timestamp x) throws SQLException;
	void setObject(long index, int parameterIndex, Object x) throws SQLException;
	/**
	 * Carries setObject with a target SQL type; the trailing number tells the overloads apart on
	 * the wire.
	 */
	void setObject2(long index, int parameterIndex, Object x, int targetSqlType) throws SQLException;
	/**
	 * Carries setObject with a target SQL type and a scale or length.
	 */
	void setObject3(long index, int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException;
	long getMetaData(long index) throws SQLException;
	/**
	 * Answers the handle of the server's parameter metadata object.
	 */
	long getParameterMetaData(long index) throws SQLException;
	// Stream and LOB data: bytes for SQL_C_BINARY, text for the other C types
	void setData(long index, int parameterIndex, Object data, short ctype, short sqltype) throws SQLException;
}
