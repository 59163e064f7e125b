/*
 * Client side of a JDBC prepared statement that forwards each call over Hessian to the server
 * statement addressed by _index. Scalar setters go to the server at once. Stream, reader, Blob and
 * Clob setters only record a BindData per parameter index, and sendBindData reads and sends those
 * just before execute, executeQuery, executeUpdate or addBatch. Result sets and metadata come back
 * as handles that ServiceObject wraps in java.sql proxies whose parent is this statement. Setters
 * that take a Calendar, as well as Ref, Array, URL, RowId, NString, NClob and SQLXML, throw the
 * driver's not-supported error.
 */
package dbmaker.jdbc.ws.client;

import com.caucho.hessian.client.DMHessianProxyFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PreparedStatement extends Statement implements java.sql.PreparedStatement {
	/**
	 * Hessian proxy shared by every call of this statement; _index picks which server statement a
	 * call acts on.
	 */
	private com.dbmaker.jdbc.ws.IF.PreparedStatement _prepared = null;
	// Stream and LOB parameters, read when the statement executes or is added to a batch
	private Map<Integer, BindData> _bindData = new HashMap<Integer, BindData>();

	/**
	 * createObject resolves SERVICE_CLASSNAME in the factory's interface package and serves it at
	 * the base URL plus that name.
	 */
	PreparedStatement(DMHessianProxyFactory factory, long index, Connection conn) throws Exception {
		super(factory, index, conn);
		_prepared = (com.dbmaker.jdbc.ws.IF.PreparedStatement)factory.createObject(SERVICE_CLASSNAME);
	}
	/**
	 * A later binding for the same parameter index replaces the earlier one in the map. A length
	 * of -1 means read to the end; the length is kept on the BindData itself.
	 */
	private void bind(int parameterIndex, BindData data, long length) throws SQLException {
		checkClosed(_isClosed);
		data._length = length;
		_bindData.put(parameterIndex, data);
	}
	// Sends the data of each stream and LOB parameter, at most its given length.
	private void sendBindData() throws Exception {
		for (Map.Entry<Integer, BindData> entry : _bindData.entrySet()) {
			BindData data = entry.getValue();
			// A negative length means no limit, so -1 becomes Long.MAX_VALUE.
			long left = data._length < 0 ? Long.MAX_VALUE : data._length;
			Object value;
			if (data._type == BindData.STREAM_TYPE || data._type == BindData.BLOB_TYPE) {
				// A Blob is read through a fresh binary stream at send time; a plain stream
				// parameter is read as given.
				InputStream in = data._blob != null ? data._blob.getBinaryStream() : data._stream;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Each read asks for at most min(4096, left) bytes and stops at end of stream, at
				// a zero-length read or when left reaches 0. For example, a length of 3 over the
				// bytes 1, 2, 3, 4 asks for 3, gets 3, leaves 0 and stops with 1, 2, 3.
				for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n)
					bytes.write(buffer, 0, n);
				// SQL_C_BINARY data goes as a byte array; any other C type is decoded as US-ASCII
				// into a String.
				value = data._ctype == BindData.SQL_C_BINARY ? bytes.toByteArray() : bytes.toString("US-ASCII");
			} else {
				// Readers and Clobs take this branch; a Clob is read through its character stream.
				Reader in = data._clob != null ? data._clob.getCharacterStream() : data._reader;
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[4096];
				// Same limit as for bytes, counted in chars, so 5 over "hello world" yields
				// "hello".
				for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n)
					text.append(buffer, 0, n);
				value = text.toString();
			}
			// One setData call per bound parameter, in the map's iteration order.
			_prepared.setData(_index, entry.getKey(), value, data._ctype, data._sqltype);
		}
		// Each stream can be read only once, so the bindings are dropped after sending and must be
		// set again before the next execution.
		_bindData.clear();
	}
	@Override
	public boolean execute() throws SQLException {
		checkClosed(_isClosed);
		try {
			sendBindData();
			// Records whether the statement produced a result set, in the field inherited from
			// Statement.
			return _hasResultSet = _prepared.execute(_index);
		} catch (Exception e) {
			throw checkException(e);
		}
	}
	@Override
	public ResultSet executeQuery() throws SQLException {
		checkClosed(_isClosed);
		try {
			sendBindData();
			// The handle is wrapped with this statement as parent, so getStatement on the result
			// set answers this object.
			_hasResultSet = true;
			return new ServiceObject(_factory, _prepared.executeQuery(_index), this).proxy(ResultSet.class);
		} catch (Exception e) {
			throw checkException(e);
		}
	}
	@Override
	public int executeUpdate() throws SQLException {
		checkClosed(_isClosed);
		try {
			sendBindData();
			// The server's update count is returned as is.
			return _prepared.executeUpdate(_index);
		} catch (Exception e) {
			throw checkException(e);
		}
	}
	@Override
	public void addBatch() throws SQLException {
		checkClosed(_isClosed);
		try {
			sendBindData();
			// Stream data is sent before the row joins the batch, so each batch row carries its
			// own stream values.
			_prepared.addBatch(_index);
		} catch (Exception e) {
			throw checkException(e);
		}
	}
	@Override
	public void clearParameters() throws SQLException {
		checkClosed(_isClosed);
		// Local stream bindings are dropped together with the server's parameters, so none of them
		// is sent at the next execution.
		_bindData.clear();
		_prepared.clearParameters(_index);
	}
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		checkClosed(_isClosed);
		try {
			// The metadata handle becomes a ResultSetMetaData proxy whose calls go to the server.
			return new ServiceObject(_factory, _prepared.getMetaData(_index), this).proxy(ResultSetMetaData.class);
		} catch (Exception e) {
			throw checkException(e);
		}
	}
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		checkClosed(_isClosed);
		try {
			// The parameter metadata handle becomes a ParameterMetaData proxy in the same way.
			return new ServiceObject(_factory, _prepared.getParameterMetaData(_index), this).proxy(ParameterMetaData.class);
		} catch (Exception e) {
			throw checkException(e);
		}
	}
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		checkClosed(_isClosed);
		// Scalar setters make one round trip each and keep no local copy of the value.
		_prepared.setNull(_index, parameterIndex, sqlType);
	}
	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setBoolean(_index, parameterIndex, x);
	}
	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setByte(_index, parameterIndex, x);
	}
	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setShort(_index, parameterIndex, x);
	}
	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setInt(_index, parameterIndex, x);
	}
	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setLong(_index, parameterIndex, x);
	}
	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setFloat(_index, parameterIndex, x);
	}
	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setDouble(_index, parameterIndex, x);
	}
	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setBigDecimal(_index, parameterIndex, x);
	}
	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setString(_index, parameterIndex, x);
	}
	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setBytes(_index, parameterIndex, x);
	}
	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setDate(_index, parameterIndex, x);
	}
	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setTime(_index, parameterIndex, x);
	}
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setTimestamp(_index, parameterIndex, x);
	}
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		checkClosed(_isClosed);
		_prepared.setObject(_index, parameterIndex, x);
	}
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		checkClosed(_isClosed);
		// Maps to setObject2, the wire name of this overload.
		_prepared.setObject2(_index, parameterIndex, x, targetSqlType);
	}
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		checkClosed(_isClosed);
		// Maps to setObject3, the wire name of this overload.
		_prepared.setObject3(_index, parameterIndex, x, targetSqlType, scaleOrLength);
	}
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		// An ASCII stream is bound as SQL_C_CHAR with SQL_LONGVARCHAR and is sent as text; -1
		// reads to the end.
		bind(parameterIndex, new BindData(x, BindData.SQL_C_CHAR, BindData.SQL_LONGVARCHAR), -1);
	}
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// The int length widens to long and limits the bytes read.
		bind(parameterIndex, new BindData(x, BindData.SQL_C_CHAR, BindData.SQL_LONGVARCHAR), length);
	}
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		bind(parameterIndex, new BindData(x, BindData.SQL_C_CHAR, BindData.SQL_LONGVARCHAR), length);
	}
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		// Binary streams are bound as SQL_C_BINARY with SQL_LONGVARBINARY and are sent as bytes.
		bind(parameterIndex, new BindData(x, BindData.SQL_C_BINARY, BindData.SQL_LONGVARBINARY), -1);
	}
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		bind(parameterIndex, new BindData(x, BindData.SQL_C_BINARY, BindData.SQL_LONGVARBINARY), length);
	}
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		bind(parameterIndex, new BindData(x, BindData.SQL_C_BINARY, BindData.SQL_LONGVARBINARY), length);
	}
	@Override
	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		// A Blob given as a stream is bound exactly like a binary stream.
		bind(parameterIndex, new BindData(x, BindData.SQL_C_BINARY, BindData.SQL_LONGVARBINARY), -1);
	}
	@Override
	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		bind(parameterIndex, new BindData(x, BindData.SQL_C_BINARY, BindData.SQL_LONGVARBINARY), length);
	}
	@Override
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
		// Readers carry only the SQL type; the reader constructor of BindData chooses the rest.
		bind(parameterIndex, new BindData(x, BindData.SQL_LONGVARCHAR), -1);
	}
	@Override
	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
		bind(parameterIndex, new BindData(x, BindData.SQL_LONGVARCHAR), length);
	}
	@Override
	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		bind(parameterIndex, new BindData(x, BindData.SQL_LONGVARCHAR), length);
	}
	@Override
	public void setClob(int parameterIndex, Reader x) throws SQLException {
		bind(parameterIndex, new BindData(x, BindData.SQL_LONGVARCHAR), -1);
	}
	@Override
	public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
		bind(parameterIndex, new BindData(x, BindData.SQL_LONGVARCHAR), length);
	}
	@Override
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
		// National character streams differ from plain ones only in using SQL_WLONGVARCHAR.
		bind(parameterIndex, new BindData(x, BindData.SQL_WLONGVARCHAR), -1);
	}
	@Override
	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		bind(parameterIndex, new BindData(x, BindData.SQL_WLONGVARCHAR), length);
	}
	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		// The Blob is read in full at send time, since no length is given.
		bind(parameterIndex, new BindData(x), -1);
	}
	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		// The Clob is read in full at send time, since no length is given.
		bind(parameterIndex, new BindData(x), -1);
	}
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// Unsupported setters throw before any closed check or remote call.
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setUnicodeStream(int parameterIndex, InputStream x, int length)");
	}
	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setRef(int parameterIndex, Ref x)");
	}
	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setArray(int parameterIndex, Array x)");
	}
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setDate(int parameterIndex, Date x, Calendar cal)");
	}
	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setTime(int parameterIndex, Time x, Calendar cal)");
	}
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setTimestamp(int parameterIndex, Timestamp x, Calendar cal)");
	}
	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setNull(int parameterIndex, int sqlType, String typeName)");
	}
	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setURL(int parameterIndex, URL x)");
	}
	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setRowId(int parameterIndex, RowId x)");
	}
	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setNString(int parameterIndex, String value)");
	}
	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setNClob(int parameterIndex, NClob value)");
	}
	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setNClob(int parameterIndex, Reader reader)");
	}
	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setNClob(int parameterIndex, Reader reader, long length)");
	}
	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setSQLXML(int parameterIndex, SQLXML xmlObject)");
	}
}
