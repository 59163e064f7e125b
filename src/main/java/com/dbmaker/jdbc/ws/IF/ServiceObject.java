package com.dbmaker.jdbc.ws.IF;

import java.sql.SQLException;

/**
 * Any other JDBC object on the server, addressed by its handle: a call of one of
 * its members by name and parameter types. An object answer comes back as its handle.
 */
public interface ServiceObject {
	Object invoke(long index, String method, Class<?>[] parameterTypes, Object[] args) throws SQLException;
}
