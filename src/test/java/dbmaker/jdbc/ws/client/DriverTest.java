package dbmaker.jdbc.ws.client;

import static org.junit.jupiter.api.Assertions.*;

import dmjdbct3s.Server;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DriverTest {
	/**
	 * Created once for the whole class and stopped after the last test.
	 */
	static Server server;
	static String url;
	java.sql.Connection conn;

	@BeforeAll
	static void start() throws Exception {
		server = new Server(0);
		// The trailing slash lets each test append a database name.
		url = "jdbc:dbmaker:type3://localhost:" + server.port() + "/";
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	// Points the driver's pinned server key at the stand-in's, so that connect gets past the handshake
	static java.sql.Connection connectWithStandInKey(String db, String user, String password) throws Exception {
		// The key is set again on every connect, so a test that clears it does not affect the next
		// test's connection.
		setPinnedKey(server.publicKey());
		return DriverManager.getConnection(url + db, user, password);
	}

	static void setPinnedKey(Object key) throws Exception {
		// The field is static, so set is called with a null target.
		Field field = Driver.class.getDeclaredField("publicKey");
		field.setAccessible(true);
		field.set(null, key);
	}

	@BeforeEach
	void connect() throws Exception {
		conn = connectWithStandInKey("test", "sa", "pw");
	}

	@Test
	void driverManagerPicksTheDriverForItsUrlsOnly() throws Exception {
		// Both URL forms are accepted: host and port followed by a database, and a database
		// straight after the prefix.
		assertTrue(DriverManager.getDriver("jdbc:dbmaker:type3://host:9000/DB") instanceof Driver);
		java.sql.Driver driver = DriverManager.getDriver("jdbc:dbmaker:type3:DB");
		assertTrue(driver instanceof Driver);
		// A URL with no database after the port, an empty one and another driver's prefix are all
		// rejected.
		assertFalse(driver.acceptsURL("jdbc:dbmaker:type3://host:9000"));
		assertFalse(driver.acceptsURL("jdbc:dbmaker:type3:"));
		assertFalse(driver.acceptsURL("jdbc:h2:mem:DB"));
		// For a URL it does not accept, connect answers null instead of throwing, as JDBC expects.
		assertNull(driver.connect("jdbc:h2:mem:DB", new java.util.Properties()));
		// The driver reports version 1.0.
		assertEquals(1, driver.getMajorVersion());
		assertEquals(0, driver.getMinorVersion());
		assertEquals(Driver.DM_VERSION_INFO, Driver.getDMVersion());
	}

	@Test
	void handshakeRefusesTheStandInsKey() throws Exception {
		// With the pinned key cleared, the handshake fails and connect reports a SQLException
		// whose cause is BadPaddingException.
		setPinnedKey(null);
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "test", "sa", "pw"));
		assertTrue(e.getCause() instanceof javax.crypto.BadPaddingException);
	}

	@Test
	void connectWithStandInKeyRefusesAWrongPassword() throws Exception {
		assertFalse(conn.isClosed());
		// SQL state 28000 is the standard class for invalid authorization.
		SQLException e = assertThrows(SQLException.class, () -> connectWithStandInKey("test", "sa", "wrong"));
		assertEquals("28000", e.getSQLState());
	}

	@Test
	void connectionMembers() throws Exception {
		// With auto-commit off, row 1 is committed and row 2 rolled back, so the count below is 1.
		conn.setAutoCommit(false);
		assertFalse(conn.getAutoCommit());
		java.sql.Statement st = conn.createStatement();
		st.executeUpdate("CREATE TABLE TX(ID INT)");
		st.executeUpdate("INSERT INTO TX VALUES (1)");
		conn.commit();
		st.executeUpdate("INSERT INTO TX VALUES (2)");
		conn.rollback();
		ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TX");
		rs.next();
		assertEquals(1, rs.getInt(1));
		conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_SERIALIZABLE);
		assertEquals(java.sql.Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
		conn.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
		assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, conn.getHoldability());
		assertEquals("TEST", conn.getCatalog());
		assertFalse(conn.isReadOnly());
		conn.clearWarnings();
		assertNull(conn.getWarnings());
		assertNotNull(((Connection) conn).getClilcode());
		assertTrue(((Connection) conn).getHDBC() > 0);
		// An invalid result set type and concurrency are refused by the server.
		assertThrows(SQLException.class, () -> conn.createStatement(-1, -1));
		// Members the driver lacks throw with a message naming the class and member.
		SQLException e = assertThrows(SQLException.class, conn::createBlob);
		assertEquals("The driver does not support this operation: Connection.createBlob()", e.getMessage());
		conn.close();
		// A second close does not throw, and calls on a closed connection do.
		conn.close();
		assertTrue(conn.isClosed());
		assertThrows(SQLException.class, conn::commit);
	}

	@Test
	void plainStatements() throws Exception {
		java.sql.Statement st = conn.createStatement();
		// Execute answers false for DDL because it produces no result set.
		assertFalse(st.execute("CREATE TABLE S(ID INT, NAME VARCHAR(20))"));
		assertEquals(1, st.executeUpdate("INSERT INTO S VALUES (1, 'a')"));
		st.addBatch("INSERT INTO S VALUES (2, 'b')");
		st.addBatch("INSERT INTO S VALUES (3, 'c')");
		// Each batched insert reports an update count of 1.
		assertArrayEquals(new int[] { 1, 1 }, st.executeBatch());
		assertTrue(st.execute("SELECT ID FROM S ORDER BY ID"));
		ResultSet rs = st.getResultSet();
		assertTrue(rs.next());
		assertEquals(1, rs.getInt("ID"));
		// With no more results, getResultSet is null and getUpdateCount is -1, as JDBC defines.
		assertFalse(st.getMoreResults());
		assertNull(st.getResultSet());
		assertEquals(-1, st.getUpdateCount());
		st.setFetchSize(10);
		assertEquals(10, st.getFetchSize());
		st.setFetchDirection(ResultSet.FETCH_FORWARD);
		assertEquals(ResultSet.FETCH_FORWARD, st.getFetchDirection());
		st.setMaxRows(2);
		assertEquals(2, st.getMaxRows());
		st.setMaxFieldSize(100);
		// The maximum field size reads back as 0, so the value set here is not kept.
		assertEquals(0, st.getMaxFieldSize());
		st.setQueryTimeout(5);
		assertEquals(5, st.getQueryTimeout());
		st.setCursorName("C1");
		assertNull(st.getWarnings());
		st.cancel();
		SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM MISSING"));
		// SQL state 42S02 reports a missing table.
		assertEquals("42S02", e.getSQLState());
		st.close();
		st.close();
		assertTrue(st.isClosed());
		assertThrows(SQLException.class, () -> st.execute("SELECT 1"));
	}

	@Test
	void resultSets() throws Exception {
		// A scroll-insensitive result set is needed for last and absolute below.
		java.sql.Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		st.execute("CREATE TABLE R(I INT, L BIGINT, S SMALLINT, F REAL, D DOUBLE, N DECIMAL(10,2), V VARCHAR(10), B BOOLEAN, DT DATE, Y VARBINARY(4))");
		st.execute("INSERT INTO R VALUES (1, 2, 3, 4.5, 6.5, 7.25, 'x', TRUE, DATE '2024-01-02', X'0102'), (2, 0, 0, 0, 0, 0, 'y', FALSE, NULL, NULL)");
		ResultSet rs = st.executeQuery("SELECT * FROM R ORDER BY I");
		// The proxy answers its parent for getStatement, so this is the same object.
		assertSame(st, rs.getStatement());
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		assertEquals(2L, rs.getLong("L"));
		// Short and float values arrive from Hessian as int and double and are narrowed in
		// ServiceObject.
		assertEquals((short) 3, rs.getShort("S"));
		assertEquals(4.5f, rs.getFloat(4));
		assertEquals(6.5, rs.getDouble("D"));
		assertEquals(new BigDecimal("7.25"), rs.getBigDecimal("N"));
		assertEquals("x", rs.getString("V"));
		assertTrue(rs.getBoolean("B"));
		assertEquals(Date.valueOf("2024-01-02"), rs.getDate("DT"));
		assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes("Y"));
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(10, md.getColumnCount());
		assertEquals("V", md.getColumnName(7));
		assertEquals(Types.VARCHAR, md.getColumnType(7));
		// last moves to the second row, whose DT is NULL, so getDate answers null and wasNull is
		// true.
		assertTrue(rs.last());
		assertEquals(2, rs.getRow());
		assertNull(rs.getDate("DT"));
		assertTrue(rs.wasNull());
		assertTrue(rs.absolute(1));
		assertEquals("x", rs.getString(7));
		rs.close();
		assertTrue(rs.isClosed());
	}

	@Test
	void preparedStatements() throws Exception {
		conn.createStatement().execute("CREATE TABLE P(ID INT, NAME VARCHAR(20), AMOUNT DECIMAL(10,2))");
		java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO P VALUES (?, ?, ?)");
		ps.setInt(1, 1);
		ps.setString(2, "one");
		ps.setBigDecimal(3, new BigDecimal("1.50"));
		assertEquals(1, ps.executeUpdate());
		ps.setInt(1, 2);
		ps.setNull(2, Types.VARCHAR);
		// The second batch row binds NULL for the name and a typed setObject for the amount.
		ps.setObject(3, 2, Types.DECIMAL);
		ps.addBatch();
		// The untyped setObject is used for the ID of the third batch row.
		ps.setObject(1, 3);
		ps.setString(2, "three");
		ps.setDouble(3, 3.0);
		ps.addBatch();
		assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
		java.sql.PreparedStatement query = conn.prepareStatement("SELECT NAME FROM P WHERE ID = ?");
		query.setLong(1, 2);
		ResultSet rs = query.executeQuery();
		assertTrue(rs.next());
		// Row 2 was inserted with a NULL name.
		assertNull(rs.getString(1));
		assertSame(query, rs.getStatement());
		assertEquals(1, query.getParameterMetaData().getParameterCount());
		assertEquals("NAME", query.getMetaData().getColumnName(1));
	}

	@Test
	void streamAndLobParametersAreReadUpToTheirLength() throws Exception {
		conn.createStatement().execute("CREATE TABLE L(ID INT, B BLOB, C CLOB, A VARCHAR(10), N NCLOB)");
		java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO L VALUES (?, ?, ?, ?, ?)");
		ps.setInt(1, 1);
		// Length 3 over four bytes keeps 1, 2, 3, and 5 chars of "hello world" keep "hello". The
		// ASCII stream has no length and is read to its end, and the non-ASCII char of the
		// national stream survives because readers are sent as text.
		ps.setBinaryStream(2, new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 }), 3);
		ps.setCharacterStream(3, new StringReader("hello world"), 5L);
		ps.setAsciiStream(4, new ByteArrayInputStream("ascii".getBytes("US-ASCII")));
		ps.setNCharacterStream(5, new StringReader("n\u00e4me"));
		assertEquals(1, ps.executeUpdate());
		ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM L");
		assertTrue(rs.next());
		Blob blob = rs.getBlob("B");
		assertArrayEquals(new byte[] { 1, 2, 3 }, blob.getBytes(1, 3));
		assertEquals("hello", rs.getString("C"));
		assertEquals("ascii", rs.getString("A"));
		assertEquals("n\u00e4me", rs.getString("N"));
		// The binary stream of the Blob arrives as all of its bytes, so one read answers 3.
		assertEquals(3, rs.getBinaryStream("B").read(new byte[8]));
		ps.setInt(1, 2);
		// A Blob and a Clob from result set proxies can be bound again; they are read remotely at
		// send time.
		ps.setBlob(2, blob);
		ps.setClob(3, rs.getClob("C"));
		ps.executeUpdate();
		rs = conn.createStatement().executeQuery("SELECT B, C FROM L WHERE ID = 2");
		assertTrue(rs.next());
		assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(1));
		assertEquals("hello", rs.getString(2));
	}

	@Test
	void callableStatementWithInAndOutParameters() throws Exception {
		// Escape call syntax with a return value bound as out parameter 1.
		CallableStatement cs = conn.prepareCall("{? = CALL ABS(?)}");
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, -5);
		cs.execute();
		assertEquals(5, cs.getInt(1));
		// The callable statement's proxy answers its parent connection.
		assertSame(conn, cs.getConnection());
	}

	@Test
	void databaseMetaData() throws Exception {
		conn.createStatement().execute("CREATE TABLE M(ID INT, NAME VARCHAR(20))");
		DatabaseMetaData md = conn.getMetaData();
		// The metadata proxy's parent is the connection, so getConnection answers the same object.
		assertSame(conn, md.getConnection());
		assertEquals("H2", md.getDatabaseProductName());
		ResultSet tables = md.getTables(null, null, "M", new String[] { "BASE TABLE" });
		assertTrue(tables.next());
		assertEquals("M", tables.getString("TABLE_NAME"));
		ResultSet columns = md.getColumns(null, null, "M", null);
		assertTrue(columns.next());
		assertEquals("ID", columns.getString("COLUMN_NAME"));
		assertTrue(columns.next());
		assertEquals("NAME", columns.getString("COLUMN_NAME"));
	}

	@Test
	void xaPrepareRecoverCommitAndRollback() throws Exception {
		// Server name stays at its default localhost; only the port comes from the test server.
		XADataSource ds = new XADataSource();
		ds.setPortNumber(server.port());
		ds.setDatabaseName("xa");
		ds.setUser("sa");
		ds.setPassword("pw");
		javax.sql.XAConnection xac = ds.getXAConnection();
		XAResource xar = xac.getXAResource();
		java.sql.Connection c = xac.getConnection();
		c.createStatement().execute("CREATE TABLE X(ID INT)");
		// Built from format id 1, global transaction id {1} and branch qualifier {2}.
		Xid xid = new Xid(1, new byte[] { 1 }, new byte[] { 2 });
		xar.start(xid, XAResource.TMNOFLAGS);
		c.createStatement().execute("INSERT INTO X VALUES (1)");
		xar.end(xid, XAResource.TMSUCCESS);
		// start, end and prepare in that order bring the branch to the prepared state.
		assertEquals(XAResource.XA_OK, xar.prepare(xid));
		// The recovered Xid is handle-based, yet its three parts match the ones given.
		javax.transaction.xa.Xid[] recovered = xar.recover(XAResource.TMSTARTRSCAN);
		assertEquals(1, recovered.length);
		assertEquals(1, recovered[0].getFormatId());
		assertArrayEquals(new byte[] { 1 }, recovered[0].getGlobalTransactionId());
		assertArrayEquals(new byte[] { 2 }, recovered[0].getBranchQualifier());
		// Committing the recovered Xid leaves nothing to recover afterwards.
		xar.commit(recovered[0], false);
		// A failed remote call for a recovered xid's values throws instead of answering a made-up value
		assertThrows(RuntimeException.class, () -> new Xid(((Connection) c)._factory, 0).getFormatId());
		assertEquals(0, xar.recover(XAResource.TMSTARTRSCAN).length);
		// forget after commit does not throw.
		xar.forget(xid);
		Xid second = new Xid(1, new byte[] { 3 }, new byte[] { 4 });
		xar.start(second, XAResource.TMNOFLAGS);
		c.createStatement().execute("INSERT INTO X VALUES (2)");
		xar.end(second, XAResource.TMSUCCESS);
		// Rolling back the second branch leaves only the committed row, so the count is 1.
		xar.rollback(second);
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM X");
		rs.next();
		assertEquals(1, rs.getInt(1));
		// A server failure that is no XAException arrives as XAER_RMERR, an XAException with its code
		assertEquals(XAException.XAER_RMERR, assertThrows(XAException.class, () -> xar.end(second, XAResource.TMSUCCESS)).errorCode);
		// With the second branch started again, starting the first one is answered with XAER_NOTA.
		xar.start(second, XAResource.TMNOFLAGS);
		assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xar.start(xid, XAResource.TMNOFLAGS)).errorCode);
		// The transaction timeout cannot be set here: setTransactionTimeout answers false and
		// getTransactionTimeout answers 0.
		assertFalse(xar.setTransactionTimeout(5));
		assertEquals(0, xar.getTransactionTimeout());
		// A resource of the same XA connection is the same resource manager; one from a new XA
		// connection is not.
		assertTrue(xar.isSameRM(xac.getXAResource()));
		assertFalse(xar.isSameRM(ds.getXAConnection().getXAResource()));
		c.close();
		xac.close();
	}
}
