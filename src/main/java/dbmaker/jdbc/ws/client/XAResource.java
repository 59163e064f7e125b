/*
 * Forwards each XAResource call to the server resource at _index over Hessian, so no Xid object
 * crosses the wire. xaException routes every failure through, which means callers only see
 * XAException. recover turns the server's long handles into client Xid objects on the same
 * factory.
 */
package dbmaker.jdbc.ws.client;

import com.caucho.hessian.client.DMHessianProxyFactory;

import javax.transaction.xa.XAException;

/**
 * Carries each member to the server's XA resource; an Xid goes as its format id, global
 * transaction id and branch qualifier.
 */
public class XAResource extends ServiceClient implements javax.transaction.xa.XAResource {
	/**
	 * Hessian proxy shared by all calls of this resource.
	 */
	private com.dbmaker.jdbc.ws.IF.XAResource _resource = null;

	XAResource(DMHessianProxyFactory factory, long index) throws Exception {
		super(factory, index);
		_resource = (com.dbmaker.jdbc.ws.IF.XAResource)factory.createObject(SERVICE_CLASSNAME);
	}
	// A remote failure that is not an XAException becomes XAER_RMERR.
	private static XAException xaException(Exception e) {
		// An XAException from the server keeps its own error code, such as XAER_NOTA.
		if (e instanceof XAException) return (XAException) e;
		// Any other failure, such as a Hessian runtime error, becomes XAER_RMERR and keeps the
		// original as its cause.
		XAException xae = new XAException(XAException.XAER_RMERR);
		xae.initCause(e);
		return xae;
	}
	@Override
	public void commit(javax.transaction.xa.Xid xid, boolean onePhase) throws XAException {
		try {
			// The Xid getters run on the client. A null xid throws NullPointerException here,
			// which is caught and reported as XAER_RMERR.
			_resource.commit(_index, xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier(), onePhase);
		} catch (Exception e) {
			throw xaException(e);
		}
	}
	@Override
	public void end(javax.transaction.xa.Xid xid, int flags) throws XAException {
		try {
			_resource.end(_index, xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier(), flags);
		} catch (Exception e) {
			throw xaException(e);
		}
	}
	@Override
	public void forget(javax.transaction.xa.Xid xid) throws XAException {
		try {
			_resource.forget(_index, xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
		} catch (Exception e) {
			throw xaException(e);
		}
	}
	@Override
	public int getTransactionTimeout() throws XAException {
		try {
			return _resource.getTransactionTimeout(_index);
		} catch (Exception e) {
			throw xaException(e);
		}
	}
	@Override
	public boolean isSameRM(javax.transaction.xa.XAResource xares) throws XAException {
		// Only resources of this client class can be compared. Any other implementation is
		// answered false without a remote call, and the server compares the two handles.
		if (!(xares instanceof XAResource)) return false;
		try {
			return _resource.isSameRM(_index, ((XAResource) xares)._index);
		} catch (Exception e) {
			throw xaException(e);
		}
	}
	@Override
	public int prepare(javax.transaction.xa.Xid xid) throws XAException {
		try {
			return _resource.prepare(_index, xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
		} catch (Exception e) {
			throw xaException(e);
		}
	}
	// The server answers the handles of the Xids it holds.
	@Override
	public javax.transaction.xa.Xid[] recover(int flag) throws XAException {
		try {
			// An empty array comes back when the server holds no Xids.
			long[] handles = _resource.recover(_index, flag);
			Xid[] xids = new Xid[handles.length];
			// Each Xid is built from the factory and its handle.
			for (int i = 0; i < handles.length; i++) xids[i] = new Xid(_factory, handles[i]);
			return xids;
		} catch (Exception e) {
			throw xaException(e);
		}
	}
	@Override
	public void rollback(javax.transaction.xa.Xid xid) throws XAException {
		try {
			_resource.rollback(_index, xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
		} catch (Exception e) {
			throw xaException(e);
		}
	}
	@Override
	public boolean setTransactionTimeout(int seconds) throws XAException {
		try {
			// Returns whatever the server answers for the new timeout.
			return _resource.setTransactionTimeout(_index, seconds);
		} catch (Exception e) {
			throw xaException(e);
		}
	}
	@Override
	public void start(javax.transaction.xa.Xid xid, int flags) throws XAException {
		try {
			_resource.start(_index, xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier(), flags);
		} catch (Exception e) {
			throw xaException(e);
		}
	}
}
