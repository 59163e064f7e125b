/*
 * Xid works in two modes: built locally from a format id and two byte arrays, it returns those
 * stored values; built with a factory and index, each getter asks the remote Xid service for the
 * value that belongs to that index.
 */
package dbmaker.jdbc.ws.client;

import com.caucho.hessian.client.DMHessianProxyFactory;

public class Xid extends ServiceClient implements javax.transaction.xa.Xid{
	protected int formatId;
	protected byte[] gtrId;
	protected byte[] bqQal;
	private com.dbmaker.jdbc.ws.IF.Xid _xid = null;

	Xid(DMHessianProxyFactory factory, long index) throws Exception {
		super(factory, index);
		// The proxy is created once here and reused by all three getters together with _index.
		_xid = (com.dbmaker.jdbc.ws.IF.Xid)factory.createObject(SERVICE_CLASSNAME);
	}
	// Locally built Xid: no factory, values are kept in the fields
	public Xid(int fid, byte[] gid, byte[] qual) {
		this.formatId = fid;
		this.gtrId = gid;
		this.bqQal = qual;
	}
	@Override
	public byte[] getBranchQualifier() {
		// Without a factory, the stored array itself is returned, not a copy.
		if(_factory == null) return bqQal;
		try {
			return _xid.getBranchQualifier(_index);
		} catch (Exception e) {
			// Xid's getters declare no exception, so a remote failure is thrown unchecked.
			throw new RuntimeException(e);
		} 
	}
	@Override
	public int getFormatId() {
		if(_factory == null) return formatId;
		try {
			return _xid.getFormatId(_index);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
	@Override
	public byte[] getGlobalTransactionId() {
		if(_factory == null) return gtrId;
		try {
			return _xid.getGlobalTransactionId(_index);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
}
