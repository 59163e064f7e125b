/*
 * Holds one long parameter value to bind, taken from an InputStream, a Reader, a Blob or a Clob.
 * Each constructor sets only the field for its source, tags it in _type, and fixes the C and SQL
 * type codes sent with it.
 */
package dbmaker.jdbc.ws.client;

import java.io.InputStream;
import java.io.Reader;

class BindData {
	
	public static final short STREAM_TYPE = 0;
	public static final short READER_TYPE = 1;
	public static final short BLOB_TYPE = 2;
	public static final short CLOB_TYPE = 3;
	
	public static final short SQL_C_BINARY = -2;
	public static final short SQL_C_WCHAR = -8;
	public static final short SQL_C_CHAR = 1;
	
	public static final short SQL_LONGVARCHAR = -1;
	public static final short SQL_LONGVARBINARY = -4;
	public static final short SQL_WLONGVARCHAR = -10;
	
	
	/**
	 * The field defaults equal the binary stream case, but every constructor assigns _type,
	 * _sqltype and _ctype anyway.
	 */
	short _type = STREAM_TYPE;
	short _sqltype = SQL_LONGVARBINARY;
	short _ctype = SQL_C_BINARY;
	InputStream _stream = null;
	Reader _reader = null;
	java.sql.Blob _blob = null;
	java.sql.Clob _clob = null;
	/**
	 * Stays -1 here, because no constructor sets a length.
	 */
	long _length = -1;
	
	BindData(InputStream stream, short ctype,short sqltype){
		_type = STREAM_TYPE;
		_stream = stream;
		_sqltype = sqltype;
		_ctype = ctype;
	}
	/**
	 * Reader data is always sent as wide characters; only the SQL type comes from the caller.
	 */
	BindData(Reader reader,short sqltype){
		_type = READER_TYPE;
		_reader = reader;
		_sqltype = sqltype;
		_ctype = SQL_C_WCHAR;
	}
	BindData(java.sql.Blob blob){
		_type = BLOB_TYPE;
		_blob = blob;		
		_sqltype = SQL_LONGVARBINARY;
		_ctype = SQL_C_BINARY;
	}
	BindData(java.sql.Clob clob){
		_type = CLOB_TYPE;
		_clob = clob;		
		_sqltype = SQL_LONGVARCHAR;
		_ctype = SQL_C_WCHAR;
	}
	
}
