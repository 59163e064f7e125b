/*
 * Shared base for the client classes that writes trace lines to the DriverManager log writer and
 * builds SQLExceptions. An exception is built either from a remote method's numeric result or from
 * a message key looked up in the dmJdbc resource bundle, which is loaded once and kept in a static
 * field.
 */
package dbmaker.jdbc.ws.client;

import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ResourceBundle;

public class ClientBasic {

    /**
     * This is resolved per instance from the runtime class, so a Connection object gets
     * "Connection". Subclasses pass it to the factory as the remote object name and put it in
     * error messages.
     */
    protected String SERVICE_CLASSNAME = getClass().getSimpleName();

    public static final int ERROR_CONNECTION = -101;
    public static final int ERROR_STATEMENT = -201;
    public static final int ERROR_RESULTSET = -301;
    public static final short SQL_NEED_DATA = 99;

    /**
     * Does nothing unless a log writer is set on DriverManager, and adds no line separator after
     * the message.
     */
    protected static void trace(String message) {
        PrintWriter logWriter = DriverManager.getLogWriter();
        if (logWriter != null) {
            logWriter.write("[DBMaker]" + message);
        }
    }

    protected static SQLException JDBCErrorNotSupport(String message) {
        return ClientBasic.JDBCError("JERR_UNSUPPORT_OPERATION", message,
                null);
    }

    protected static SQLException JDBCErrorNotSupport(String className,
            String message) {
        return ClientBasic.JDBCError("JERR_UNSUPPORT_OPERATION", className
                + "." + message, null);
    }

    /**
     * For any of the three ERROR_ codes this gives, for example, "Connection.createStatement
     * failed" with no SQLState. Any other value, say -5, gives "Connection.createStatement method
     * return -5" with SQLState "-5".
     */
    protected static SQLException JDBCError(String className, String methodName,
            int hresult) {

        trace("ServiceClient.JDBCError(String, String, int) (" + hresult + ")");
        String szReturn = null;

        switch (hresult) {
        case ERROR_CONNECTION:
        case ERROR_STATEMENT:
        case ERROR_RESULTSET:
            szReturn = className + "." + methodName + " failed";
            return new SQLException(szReturn);
        default:
            szReturn = className + "." + methodName + " method return "
                    + hresult;
            return new SQLException(szReturn, Integer.toString(hresult));
        }
    }
    
    static private ResourceBundle rb = null;
    /**
     * Loads the bundle on first use. If loading throws, the exception is dropped, rb stays null
     * and the next call tries again.
     */
    protected static ResourceBundle getResourceBundle(){

        if (rb == null) {
        	try {
            rb = ResourceBundle
                    .getBundle("dbmaker.jdbc.ws.client.dmJdbc");}
        	catch(Exception e) {}
        }
        return rb;
    }
    
    
    /**
     * The message is the bundle text for key, then a space and message when one is given, then "
     * (errorCode, message)" from the underlying exception, whose SQLState is also reused.
     * getString throws MissingResourceException for an unknown key.
     */
    protected static SQLException JDBCError(String key, String message,
            SQLException underlyingException) {

        trace("ServiceClient.JDBCError(int, String, SQLException) (" + key
                + ")");
        String sqlState = null;
        String szInfo = null;

        if (underlyingException != null) {
            sqlState = underlyingException.getSQLState();
            szInfo = " (" + underlyingException.getErrorCode() + ", "
                    + underlyingException.getMessage() + ")";
        }

        String szMessage = getResourceBundle().getString(key);
 


        if (message != null) {
            szMessage += " " + message;
        }

        // Append error information at the end of the message
        if (szInfo != null) {
            szMessage += szInfo;
        }

        return new SQLException(szMessage, sqlState);
    }

    /**
     * Unlike the overloads above, this one throws instead of returning, and it appends message
     * with no space after the bundle text.
     */
    protected static void JDBCError(String key, String message)
            throws SQLException {
        trace("ServiceClient.JDBCError(int, String) (" + key + ")");
        String szInfo = null;


        szInfo = getResourceBundle().getString(key);

        if (message != null) {
            szInfo += message;
        }
        throw new SQLException(szInfo);
    }

}
