/*
 * Client side of a JDBC connection that lives on a remote server. The Hessian proxy factory
 * creates a remote Connection stub, and each supported call checks the local closed flag and
 * forwards to that stub with _index as the first argument. Statement, prepared statement, callable
 * statement and metadata calls get back a server-side index, which is wrapped in a client object
 * that shares the same factory and this connection. Features with no remote counterpart throw the
 * unsupported-operation error built by ClientBasic.
 */
package dbmaker.jdbc.ws.client;

import com.caucho.hessian.client.DMHessianProxyFactory;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class Connection extends ServiceClient implements java.sql.Connection {

    /**
     * Only close() sets this, and only after the remote close returns; isClosed() reads it without
     * contacting the server.
     */
    private boolean _isClosed = false;

    protected String _url = null;

    /**
     * Remote stub created from the factory under the runtime class name. Every forwarding method
     * goes through it.
     */
    private com.dbmaker.jdbc.ws.IF.Connection _connection = null;

    /**
     * The constructor is package-private, so connections are built inside this package, as
     * Driver.connect does with the server-side index returned by the remote connect.
     */
    Connection(DMHessianProxyFactory factory, long connectionIndex, String url)
            throws Exception {

        super(factory, connectionIndex);

        _url = url;

        _connection = (com.dbmaker.jdbc.ws.IF.Connection) factory
                .createObject(SERVICE_CLASSNAME);

    }

    /**
     * Forwards straight to the remote stub for this connection's index, with no local caching.
     */
    public String getClilcode() throws SQLException{
    	checkClosed(_isClosed);
    	return _connection.getClilcode(_index);
    }

    public void clearWarnings() throws SQLException {

        checkClosed(_isClosed);

        _connection.clearWarnings(_index);
    }

    public void close() throws SQLException {

        // Repeated close calls return here without a remote call, so close can be called any
        // number of times.
        if (_isClosed) {
            return;
        }

        // The flag is set only after this returns. If the remote close throws, the connection
        // still counts as open and close can be called again.
        _connection.close(_index);

        _isClosed = true;
    }

    public void commit() throws SQLException {

        checkClosed(_isClosed);

        _connection.commit(_index);
    }

    public Array createArrayOf(String typeName, Object[] elements)
            throws SQLException {

        // Always fails. The message is the bundle text for JERR_UNSUPPORT_OPERATION followed by
        // "Connection." and the method signature.
        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "createArrayOf(String typeName, Object[] elements)");
    }

    public Blob createBlob() throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "createBlob()");
    }

    public Clob createClob() throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "createClob()");
    }

    public NClob createNClob() throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "createNClob()");
    }

    public SQLXML createSQLXML() throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "createSQLXML()");
    }

    public Statement createStatement() throws SQLException {

        checkClosed(_isClosed);

        Statement statement = null;

        try {
            // The server answers with the new statement's index; a negative value is an error code
            // rather than an index.
            long statementIndex = _connection.createStatement(this._index);
            if (statementIndex < 0) {

                // For -201 this gives "Connection.createStatement failed". The thrown exception is
                // caught just below and passed through checkException like any other failure.
                throw JDBCError(SERVICE_CLASSNAME,
                        "createStatement", (int) statementIndex);
            }

            // The statement shares this connection's factory, so its remote calls go to the same
            // server.
            statement = new Statement(_factory, statementIndex, this);


        } catch (Exception e) {
            throw checkException(e);
        }

        return statement;
    }

    public Statement createStatement(int resultSetType,
            int resultSetConcurrency) throws SQLException {

        checkClosed(_isClosed);

        Statement statement = null;

        try {
            // Same as createStatement(), but it uses the remote createStatement2 variant, which
            // carries the result-set type and concurrency.
            long statementIndex = _connection.createStatement2(_index,
                    resultSetType, resultSetConcurrency);
            if (statementIndex < 0) {

                throw JDBCError(SERVICE_CLASSNAME,
                        "createStatement", (int) statementIndex);
            }

            statement = new Statement(_factory, statementIndex, this);

        } catch (Exception e) {
            throw checkException(e);
        }

        return statement;
    }

    public Statement createStatement(int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "(int resultSetType,int resultSetConcurrency, int resultSetHoldability)");
    }

    public Struct createStruct(String typeName, Object[] attributes)
            throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "createStruct(String typeName, Object[] attributes)");
    }

    /**
     * Transaction settings are read from the server on every call; nothing is cached locally.
     */
    public boolean getAutoCommit() throws SQLException {

        checkClosed(_isClosed);

        return _connection.getAutoCommit(_index);
    }

    public String getCatalog() throws SQLException {

        checkClosed(_isClosed);

        return _connection.getCatalog(_index);
    }

    public Properties getClientInfo() throws SQLException {
        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "getClientInfo()");
    }

    public String getClientInfo(String name) throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "getClientInfo(String name)");
    }

    public int getHoldability() throws SQLException {

        checkClosed(_isClosed);

        return _connection.getHoldability(_index);
    }

    public DatabaseMetaData getMetaData() throws SQLException {

        checkClosed(_isClosed);

        try {
            // The server returns a metadata index. ServiceObject wraps it together with the
            // factory and this connection, and proxy() is asked for a DatabaseMetaData view of it.
            return new ServiceObject(_factory, _connection.getMetaData(_index),
                    this).proxy(DatabaseMetaData.class);
        } catch (Exception e) {
            throw checkException(e);
        }
    }

    public int getTransactionIsolation() throws SQLException {

        checkClosed(_isClosed);

        return _connection.getTransactionIsolation(_index);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "getTypeMap()");
    }

    public java.sql.SQLWarning getWarnings() throws SQLException {

        checkClosed(_isClosed);

        // The server sends warnings as a single string, which is null when there are none.
        String warnings = _connection.getWarnings(_index);

        // Any text becomes one SQLWarning that carries that text and no SQLState.
        if (warnings != null)
            return new SQLWarning(warnings);
        else
            return null;
    }

    /**
     * Reports only the local flag and makes no remote call, so it becomes true only after close()
     * on this object.
     */
    public boolean isClosed() throws SQLException {

        return _isClosed;
    }

    public boolean isReadOnly() throws SQLException {

        checkClosed(_isClosed);

        return _connection.isReadOnly(_index);
    }

    public boolean isValid(int timeout) throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "isValid(int timeout)");
    }

    public String nativeSQL(String sql) throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "nativeSQL(String sql)");
    }

    public CallableStatement prepareCall(String sql) throws SQLException {

        checkClosed(_isClosed);

        try	{
        	// A callable statement gets only a generic ServiceObject proxy, while prepareStatement
        	// has its own PreparedStatement class.
        	long callableStmtInd = _connection.prepareCall(_index, sql);
        	return new ServiceObject(_factory, callableStmtInd, this)
        			.proxy(CallableStatement.class);
        }
        catch(Exception e)	{
        	throw checkException(e);
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {

        checkClosed(_isClosed);

        try {
            return new ServiceObject(_factory, _connection.prepareCall(
                    _index, sql), this).proxy(CallableStatement.class);
        } catch (Exception e) {

            throw checkException(e);
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "prepareCall(String sql, int resultSetType,int resultSetConcurrency, int resultSetHoldability)");
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {

        checkClosed(_isClosed);

        try {
            // The returned index names the prepared statement on the server. The sql text is sent
            // as given, with no parsing on the client.
            long pstNdx = _connection.prepareStatement(_index, sql);
            return new PreparedStatement(_factory, pstNdx, this);
        } catch (Exception e) {

            throw checkException(e);
        }
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "prepareStatement(String sql, int autoGeneratedKeys)");
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "prepareStatement(String sql, int[] columnIndexes)");
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "prepareStatement(String sql, String[] columnNames)");
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {

        checkClosed(_isClosed);

        try {
            // prepareStatement2 carries the result-set type and concurrency to the server.
            long pstNdx = _connection.prepareStatement2(_index, sql,
                    resultSetType, resultSetConcurrency);
            return new PreparedStatement(_factory, pstNdx, this);
        } catch (Exception e) {
        	e.printStackTrace();
            throw checkException(e);
        }
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "prepareStatement(String sql, int resultSetType,int resultSetConcurrency, int resultSetHoldability)");
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "releaseSavepoint(Savepoint savepoint)");
    }

    public void rollback() throws SQLException {

        checkClosed(_isClosed);

        _connection.rollback(_index);
    }

    public void rollback(Savepoint savepoint) throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "rollback(Savepoint savepoint)");
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {

        checkClosed(_isClosed);

        _connection.setAutoCommit(_index, autoCommit);
    }

    public void setCatalog(String catalog) throws SQLException {

        checkClosed(_isClosed);
    }

    public void setClientInfo(Properties properties)
            throws SQLClientInfoException {
    	
    	// setClientInfo may only throw SQLClientInfoException, so the raw key is used as the
    	// message instead of the bundle text that JDBCErrorNotSupport would look up. The null map
    	// means no failed properties are listed.
    	throw new SQLClientInfoException( "JERR_UNSUPPORT_OPERATION" , null );
    }

    public void setClientInfo(String name, String value)
            throws SQLClientInfoException {

    	throw new SQLClientInfoException( "JERR_UNSUPPORT_OPERATION" , null );
    }

    public void setHoldability(int holdability) throws SQLException {

        checkClosed(_isClosed);

        _connection.setHoldability(_index, holdability);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {

        checkClosed(_isClosed);
    }

    public Savepoint setSavepoint() throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setSavepoint()");
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setSavepoint(String name)");
    }

    public void setTransactionIsolation(int level) throws SQLException {

        checkClosed(_isClosed);

        _connection.setTransactionIsolation(_index, level);
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "setTypeMap(Map<String, Class<?>> map)");
    }

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // isWrapperFor and unwrap both fail, so callers cannot reach the remote stub through the
        // JDBC wrapper API.
        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "isWrapperFor(Class<?> iface)");		
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "unwrap(Class<T> iface)");
	}

	/**
	 * Forwards to the remote getHDBC for this connection's index and returns its long result
	 * unchanged.
	 */
	public long getHDBC() throws SQLException {
        checkClosed(_isClosed);
        return _connection.getHDBC(_index);
	}

	/**
	 * setSchema, getSchema, abort and the network timeout methods from JDBC 4.1 all throw the
	 * unsupported-operation error, and none of them reaches the server.
	 */
	public void setSchema(String schema) throws SQLException {
        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "setSchema(String schema)");
	}

	public String getSchema() throws SQLException {
        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "getSchema()");
	}

	public void abort(Executor executor) throws SQLException {
        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "abort(Executor executor)");
	}

	public void setNetworkTimeout(Executor executor, int milliseconds)
            throws SQLException {
        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "setNetworkTimeout(Executor executor, int milliseconds)");
	}

	public int getNetworkTimeout() throws SQLException {
        throw JDBCErrorNotSupport(SERVICE_CLASSNAME, "getNetworkTimeout()");
	}
}
