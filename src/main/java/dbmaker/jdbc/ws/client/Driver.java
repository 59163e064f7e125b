package dbmaker.jdbc.ws.client;

import com.caucho.hessian.client.DMHessianProxyFactory;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Driver extends ServiceClient implements java.sql.Driver {

    public final static String DM_VERSION_INFO = "5.4.1 (#25447 , 20160311)";

	private static final int majorVersion = 1;
    private static final int minorVersion = 0;

    private final boolean jdbcCompliant = false;
    /**
     * Public key parts used to decrypt the symmetric key that the server sends in prepare().
     */
    private static final BigInteger PUB_MODULUS = new BigInteger(
            "149452576674944758472554527003514467412149574469423601633018765231808912545232366454729347814395603777554351983768075252257698433772454205737391748614067352775001418320822687086093964081189053622920841458116064376970842712123912179003063244669995000875922734745993724319423717626032623686051765155163431418031");
    private static final BigInteger PUB_EXPONENT = new BigInteger("65537");

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return parseURL(url) != null;
    }

    private String[] parseURL(String url) {

        String tmpUrl[] = new String[2];

        int cur = 0;
        int length = "jdbc:dbmaker:type3:".length();
        if (url.length() < length || url.substring(cur, cur + length).compareToIgnoreCase(
                "jdbc:dbmaker:type3:") != 0) {
            return null;
        }
        cur += length;

        if (url.startsWith("//", cur)) {

            cur += 2;

            try {
                tmpUrl[0] = url.substring(cur, url.indexOf("/", cur));
                cur = url.indexOf("/", cur) + 1;
            } catch (Exception e) {
                return null;
            }
        } else {

            tmpUrl[0] = "localhost:8080";
        }
        tmpUrl[1] = url.substring(cur);
        if ((tmpUrl[1] != null) && (tmpUrl[1].length() != 0)) {
            return tmpUrl;
        } else {
            return null;
        }
    }

    static {
        try {
            // This runs on class load, so loading the class is enough for DriverManager to find
            // the driver.
            DriverManager.registerDriver(new Driver());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static PublicKey publicKey = null;
    /**
     * The public key is built once and cached in a static field, but every call still asks the
     * server for a fresh encrypted key. The decrypted bytes become a DES key.
     */
    private Key prepare(com.dbmaker.jdbc.ws.IF.Driver driver) throws Exception{
    	if (publicKey == null){
    		RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(PUB_MODULUS,PUB_EXPONENT);
    		publicKey = KeyFactory.getInstance("RSA").generatePublic(pubKeySpec);
    	}

        byte[] encryptedKey = driver.prepare();
		Cipher cipher=Cipher.getInstance("RSA");
	    cipher.init(Cipher.DECRYPT_MODE, publicKey);
	    byte[] symmetric_key=cipher.doFinal(encryptedKey);	
	    return new SecretKeySpec(symmetric_key, "DES");
    }
    
	private String encrypt(Key key, String password) throws Exception{
		// A null key sends the password as given.
		if (key == null) {
			return password;
		}
		Cipher c = Cipher.getInstance("DES");
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = c.doFinal(password.getBytes("UTF-8"));
		return base64encode(encrypted);		
	}
		
    @Override
    public Connection connect(String url, Properties info)
            throws SQLException {
        String[] parsedURL = parseURL(url);
        // Returning null for a URL this driver does not accept follows the JDBC contract and lets
        // DriverManager try other drivers.
        if (parsedURL == null) {
            return null;
        }
        try {
        	String host = parsedURL[0];
        	if (host == null) {
        		host = "localhost:8080";
        	}
        	DMHessianProxyFactory factory = new DMHessianProxyFactory(
                    "com.dbmaker.jdbc.ws.IF", "http://" + host + "/dmjdbct3s/");
            com.dbmaker.jdbc.ws.IF.Driver driver = (com.dbmaker.jdbc.ws.IF.Driver) factory
                    .createObject(SERVICE_CLASSNAME);
            
            Key key = prepare(driver);
            
            Enumeration e = info.keys();
            // Flat array alternating key and value with two slots per property, for example user,
            // u1, password, then the encrypted password.
            String[] pairs = new String[info.size()*2];

            int cur = 0;
            while (e.hasMoreElements()) {
                    Object obj = e.nextElement();
                    pairs[cur++] = obj.toString();
                    // Only the value under a key equal to "password", ignoring case, is encrypted.
                    // Values are cast to String, so a non-String value raises ClassCastException,
                    // which goes through checkException.
                    if (obj.toString().compareToIgnoreCase("password")==0) {
                    	pairs[cur++] = encrypt(key, (String)info.get(obj));
                    } else {
                    	pairs[cur++] = (String) info.get(obj);
                    }
            }
         
            // The server receives a plain jdbc:dbmaker: URL without the type3 part or the host,
            // while the Connection keeps the full type3 URL.
            long connectionIndex = driver.connect("jdbc:dbmaker:"
                    + parsedURL[1], pairs);
            return new Connection(factory, connectionIndex,
                    "jdbc:dbmaker:type3://" + host + "/" + parsedURL[1]);
        } catch (Exception e) {
            throw checkException(e);
        }
    }

    @Override
    public int getMajorVersion() {

        return majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return minorVersion;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException {

        throw JDBCErrorNotSupport(SERVICE_CLASSNAME,
                "getPropertyInfo(String url, Properties info)");
    }

    @Override
    public boolean jdbcCompliant() {

        return jdbcCompliant;
    }

    public static String getDMVersion() {

        return DM_VERSION_INFO;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {

        // getParentLogger may only throw SQLFeatureNotSupportedException, so only the message of
        // the usual unsupported-operation error is carried over.
        throw new SQLFeatureNotSupportedException(JDBCErrorNotSupport(
                SERVICE_CLASSNAME, "getParentLogger()").getMessage());
    }

}
