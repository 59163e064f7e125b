package dbmaker.jdbc.ws.client;

import com.caucho.hessian.client.DMHessianProxyFactory;

import java.sql.SQLException;
import java.util.Base64;

public class ServiceClient extends ClientBasic {

    protected DMHessianProxyFactory _factory = null;

    // The server's handle of this object
    protected long _index = 0;

    protected ServiceClient() {
    }

    protected ServiceClient(DMHessianProxyFactory factory, long index) {

        _factory = factory;
        _index = index;
    }

    protected void checkClosed(boolean isClosed) throws SQLException {

        if (isClosed) {
            throw new SQLException(SERVICE_CLASSNAME + " has been closed");
        }
    }

    // A SQLException from the server is thrown as it is; Hessian's runtime
    // and connection failures are carried by a SQLException.
    protected SQLException checkException(Exception e) {

        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        return new SQLException(e.toString(), e);
    }

    protected static String base64encode(byte[] data) {

        return Base64.getEncoder().encodeToString(data);
    }
}
