package com.dbmaker.jdbc.ws.IF;

import java.sql.SQLException;

/**
 * An Xid held on the server, addressed by its handle.
 */
public interface Xid {
	int getFormatId(long index) throws SQLException;
	byte[] getGlobalTransactionId(long index) throws SQLException;
	byte[] getBranchQualifier(long index) throws SQLException;
}
