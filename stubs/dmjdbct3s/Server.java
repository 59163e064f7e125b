/*
 * Stands in for the driver's server, which is not to be had: a small Hessian server over an
 * H2 database in memory, for the tests and the example. Run with the port as its argument.
 */
package dmjdbct3s;

import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Serves each remote interface at /dmjdbct3s/&lt;Name&gt;. A call m(handle, args...) runs m(args...)
 * on the JDBC object that the handle names; an object answer is kept and its handle returned.
 */
public class Server implements InvocationHandler {
	private final Map<Long, Object> objects = new ConcurrentHashMap<Long, Object>();
	private final AtomicLong lastHandle = new AtomicLong();
	// H2 matches the Xid given to end with the one given to start by identity
	private final Map<String, Xid> xids = new ConcurrentHashMap<String, Xid>();
	private final KeyPair rsa;
	private Key des = null;
	private final HttpServer http;

	public Server(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		rsa = generator.generateKeyPair();
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/dmjdbct3s/", exchange -> {
			try {
				Class<?> api = Class.forName("com.dbmaker.jdbc.ws.IF."
						+ exchange.getRequestURI().getPath().substring("/dmjdbct3s/".length()));
				exchange.sendResponseHeaders(200, 0);
				Object service = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, this);
				new HessianSkeleton(service, api).invoke(exchange.getRequestBody(), exchange.getResponseBody());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public PublicKey publicKey() {
		return rsa.getPublic();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server listening on port " + server.port());
	}

	private long register(Object object) {
		long handle = lastHandle.incrementAndGet();
		objects.put(handle, object);
		return handle;
	}

	private static String h2Url(String databaseName) {
		return "jdbc:h2:mem:" + databaseName + ";DB_CLOSE_DELAY=-1";
	}

	private Xid xid(int formatId, byte[] gtrId, byte[] bqual) {
		String key = formatId + Arrays.toString(gtrId) + Arrays.toString(bqual);
		Xid xid = xids.get(key);
		if (xid == null) xids.put(key, xid = new dbmaker.jdbc.ws.client.Xid(formatId, gtrId, bqual));
		return xid;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return call(method, args);
		} catch (InvocationTargetException e) {
			throw plain(e.getCause());
		} catch (Exception e) {
			throw plain(e);
		}
	}

	// Errors go back as the JDK's own classes, so that the driver needs none of H2's.
	private static Exception plain(Throwable t) {
		if (t instanceof XAException) {
			XAException xae = new XAException(t.getMessage());
			xae.errorCode = ((XAException) t).errorCode;
			return xae;
		}
		if (t instanceof SQLException) {
			SQLException e = (SQLException) t;
			return new SQLException(e.getMessage(), e.getSQLState(), e.getErrorCode());
		}
		return new SQLException(t.toString());
	}

	private Object call(Method method, Object[] args) throws Exception {
		String name = method.getName();
		if (args == null) {
			// Driver.prepare, the one member without a handle: a DES key sealed with the RSA private key
			des = KeyGenerator.getInstance("DES").generateKey();
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, rsa.getPrivate());
			return cipher.doFinal(des.getEncoded());
		}
		if (name.equals("connect")) {
			String url = (String) args[0];
			String[] info = (String[]) args[1];
			Properties properties = new Properties();
			for (int i = 0; i + 1 < info.length; i += 2) properties.put(info[i], info[i + 1]);
			String password = properties.getProperty("password");
			if (password != null) {
				Cipher cipher = Cipher.getInstance("DES");
				cipher.init(Cipher.DECRYPT_MODE, des);
				properties.put("password", new String(cipher.doFinal(Base64.getDecoder().decode(password)), "UTF-8"));
			}
			return register(new org.h2.Driver().connect(h2Url(url.substring(url.lastIndexOf(':') + 1)), properties));
		}
		if (name.equals("getXAConnection")) {
			JdbcDataSource dataSource = new JdbcDataSource();
			dataSource.setURL(h2Url((String) args[0]));
			return register(dataSource.getXAConnection((String) args[1], (String) args[2]));
		}
		if (name.equals("getHDBC")) return args[0];
		if (name.equals("getClilcode")) return Charset.defaultCharset().name();
		Object target = objects.get(args[0]);
		if (name.equals("invoke")) {
			Method member = find(target.getClass(), (String) args[1], (Class<?>[]) args[2]);
			return answer(member.invoke(target, (Object[]) args[3]), member.getReturnType());
		}
		if (name.equals("setData")) {
			// SQL_C_BINARY data is bytes, the other C types' is text
			PreparedStatement statement = (PreparedStatement) target;
			if ((Short) args[3] == -2) statement.setBytes((Integer) args[1], (byte[]) args[2]);
			else statement.setString((Integer) args[1], (String) args[2]);
			return null;
		}
		Object[] rest = Arrays.copyOfRange(args, 1, args.length);
		Class<?>[] types = Arrays.copyOfRange(method.getParameterTypes(), 1, args.length);
		if (types.length > 2 && types[2] == byte[].class) {
			// An Xid crosses the wire as its format id, global transaction id and branch qualifier
			Xid xid = xid((Integer) rest[0], (byte[]) rest[1], (byte[]) rest[2]);
			rest = Arrays.copyOfRange(rest, 2, rest.length);
			types = Arrays.copyOfRange(types, 2, types.length);
			rest[0] = xid;
			types[0] = Xid.class;
		}
		if (name.equals("isSameRM")) {
			rest[0] = objects.get(rest[0]);
			types[0] = XAResource.class;
		}
		// A second or third form of a member carries its number on the wire
		Method member = find(target.getClass(), name.replaceAll("[23]$", ""), types);
		Object answer = member.invoke(target, rest);
		if (answer instanceof Xid[]) {
			long[] handles = new long[((Xid[]) answer).length];
			for (int i = 0; i < handles.length; i++) handles[i] = register(((Xid[]) answer)[i]);
			return handles;
		}
		return answer(answer, member.getReturnType());
	}

	// The member is taken from a public JDBC interface, since H2's own classes may not be public.
	private static Method find(Class<?> type, String name, Class<?>[] types) throws NoSuchMethodException {
		if (type == null) throw new NoSuchMethodException(name);
		for (Class<?> api : type.getInterfaces()) {
			try {
				return api.getMethod(name, types);
			} catch (NoSuchMethodException e) {
			}
		}
		return find(type.getSuperclass(), name, types);
	}

	private Object answer(Object value, Class<?> type) throws Exception {
		if (value instanceof SQLWarning) return ((SQLWarning) value).getMessage();
		if (value instanceof InputStream) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int c; (c = ((InputStream) value).read()) >= 0;) bytes.write(c);
			return bytes.toByteArray();
		}
		if (value instanceof Reader) {
			StringBuilder text = new StringBuilder();
			for (int c; (c = ((Reader) value).read()) >= 0;) text.append((char) c);
			return text.toString();
		}
		if (value != null && type.isInterface()) return register(value);
		return value;
	}
}
