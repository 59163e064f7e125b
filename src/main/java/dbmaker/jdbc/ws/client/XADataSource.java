/*
 * Opens XA connections through a remote Hessian service: the server name and port form the service
 * URL, one proxy factory is cached per URL, the remote data source returns a connection index, and
 * the client XAConnection wraps that factory and index.
 */
package dbmaker.jdbc.ws.client;

import com.caucho.hessian.client.DMHessianProxyFactory;

import java.sql.SQLException;
import java.util.Hashtable;

public class XADataSource extends DataSource implements javax.sql.XADataSource {
	/**
	 * Static, so every instance pointing at the same host and port shares one factory.
	 */
	private static Hashtable<String, DMHessianProxyFactory> factories = new Hashtable<String, DMHessianProxyFactory>();
	@Override
	public XAConnection getXAConnection() throws SQLException {
		return getXAConnection(user, password);
	}
	@SuppressWarnings("deprecation")
	@Override
	public XAConnection getXAConnection(String user, String password) throws SQLException {
		try {
			String url = "http://"+serverName+":"+portNumber+"/dmjdbct3s/";
			DMHessianProxyFactory factory = factories.get(url);
			if(factory == null) {
				 factory= new DMHessianProxyFactory("com.dbmaker.jdbc.ws.IF", url);
				 factories.put(url, factory);
			}
			com.dbmaker.jdbc.ws.IF.XADataSource ds = (com.dbmaker.jdbc.ws.IF.XADataSource)factory.createObject(SERVICE_CLASSNAME);
			long index = ds.getXAConnection(databaseName, user, password);
			return new XAConnection(factory, index);
		} catch (Exception e) {
			throw checkException(e);
		}
	}
}
