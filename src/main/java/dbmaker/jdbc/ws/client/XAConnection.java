/*
 * Client side of a server XA connection. getXAResource and getConnection each ask the server for a
 * new handle and wrap it in a fresh XAResource or Connection on the same factory, so every call
 * yields a separate client object. close forwards to the server, and no closed flag is kept on
 * this side.
 */
package dbmaker.jdbc.ws.client;

import com.caucho.hessian.client.DMHessianProxyFactory;

import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;

public class XAConnection extends ServiceClient implements javax.sql.XAConnection {
	private com.dbmaker.jdbc.ws.IF.XAConnection _xaconnection = null;

	XAConnection(DMHessianProxyFactory factory, long index) throws Exception {
		super(factory, index);
		// Hessian proxy shared by all calls; _index picks the server XA connection.
		_xaconnection = (com.dbmaker.jdbc.ws.IF.XAConnection)factory.createObject(SERVICE_CLASSNAME);
	}
	@Override
	public XAResource getXAResource() throws SQLException {
		try {
			return new XAResource(_factory, _xaconnection.getXAResource(_index));
		} catch (Exception e) {
			throw checkException(e);
		}
	}
	@Override
	public java.sql.Connection getConnection() throws SQLException {
		try {
			// The connection wraps the handle the server answers for this XA connection's JDBC
			// connection.
			return new Connection(_factory, _xaconnection.getConnection(_index), null);
		} catch (Exception e) {
			throw checkException(e);
		}
	}
	@Override
	public void close() throws SQLException {
		// Closing is left to the server; nothing local changes state.
		_xaconnection.close(_index);
	}
	// No connection or statement event crosses the wire, so listeners are not kept.
	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
	}
	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener) {
	}
	@Override
	public void addStatementEventListener(StatementEventListener listener) {
	}
	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
	}
}
