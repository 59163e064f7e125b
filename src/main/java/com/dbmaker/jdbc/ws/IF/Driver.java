package com.dbmaker.jdbc.ws.IF;

import java.sql.SQLException;

/**
 * The server's driver: the key handshake and connect.
 */
public interface Driver {
	byte[] prepare() throws SQLException;
	long connect(String url, String[] info) throws SQLException;
}
