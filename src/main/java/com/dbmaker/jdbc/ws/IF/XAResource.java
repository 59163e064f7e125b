package com.dbmaker.jdbc.ws.IF;

import javax.transaction.xa.XAException;

/**
 * An XA resource on the server, addressed by its handle. An Xid crosses the wire
 * as its format id, global transaction id and branch qualifier.
 */
public interface XAResource {
	void commit(long index, int formatId, byte[] gtrId, byte[] bqual, boolean onePhase) throws XAException;
	void end(long index, int formatId, byte[] gtrId, byte[] bqual, int flags) throws XAException;
	void forget(long index, int formatId, byte[] gtrId, byte[] bqual) throws XAException;
	int getTransactionTimeout(long index) throws XAException;
	boolean isSameRM(long index, long other) throws XAException;
	int prepare(long index, int formatId, byte[] gtrId, byte[] bqual) throws XAException;
	long[] recover(long index, int flag) throws XAException;
	void rollback(long index, int formatId, byte[] gtrId, byte[] bqual) throws XAException;
	boolean setTransactionTimeout(long index, int seconds) throws XAException;
	void start(long index, int formatId, byte[] gtrId, byte[] bqual, int flags) throws XAException;
}
