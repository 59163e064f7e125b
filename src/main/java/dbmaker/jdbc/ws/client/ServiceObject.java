package dbmaker.jdbc.ws.client;

import com.caucho.hessian.client.DMHessianProxyFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLWarning;

/**
 * Serves a java.sql interface (ResultSet, DatabaseMetaData, CallableStatement and what they hand
 * out) by carrying each call to the server object addressed by _index.
 */
public class ServiceObject extends ServiceClient implements InvocationHandler {
	private com.dbmaker.jdbc.ws.IF.ServiceObject _object = null;
	private Object _parent = null;

	ServiceObject(DMHessianProxyFactory factory, long index, Object parent) throws Exception {
		super(factory, index);
		_parent = parent;
		_object = (com.dbmaker.jdbc.ws.IF.ServiceObject)factory.createObject(SERVICE_CLASSNAME);
	}

	<T> T proxy(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
		}
		Class<?> type = method.getReturnType();
		// The statement or connection this object came from answers for itself
		if (type.isInterface() && type.isInstance(_parent)) return _parent;
		Object answer;
		try {
			answer = _object.invoke(_index, method.getName(), method.getParameterTypes(), args);
		} catch (Exception e) {
			throw checkException(e);
		}
		if (answer == null) return null;
		// Warnings and streams cross the wire as text and bytes, other objects as their handle
		if (type == SQLWarning.class) return new SQLWarning((String) answer);
		if (type == InputStream.class) return new ByteArrayInputStream((byte[]) answer);
		if (type == Reader.class) return new StringReader((String) answer);
		if (type.isInterface()) return new ServiceObject(_factory, ((Number) answer).longValue(), proxy).proxy(type);
		// Hessian carries byte, short and float as int and double
		if (type == byte.class) return ((Number) answer).byteValue();
		if (type == short.class) return ((Number) answer).shortValue();
		if (type == float.class) return ((Number) answer).floatValue();
		return answer;
	}
}
