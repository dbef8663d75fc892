/*
 * Tests the secure socket stream against a local TLS server that writes back whatever each
 * connection sends, started once on a free port for the whole class. Each test builds on the
 * shared parameter string of host, port and trusted certificate file, and opens a stream through
 * the open helper. The tests reach into SocketData's connection to inspect the live socket. They
 * cover parameter checks, the chosen cipher suite, the server name check, read time outs,
 * reopening after close, and the client port range.
 */
package welredex.ultralite.runtime;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import syncserver.SyncServerStandIn;

public class UlSecureSocketStreamBaseTest {
    private static ServerSocket _server;
    private static String _params;

    @BeforeClass
    public static void startServer() throws Exception {
        _server = SyncServerStandIn.start( 0 );
        // Port 0 lets the server take any free port, so _params carries the port it actually got.
        _params = "host=localhost;port=" + _server.getLocalPort() + ";trusted_certificates=stubs/server.pem";
    }

    @AfterClass
    public static void stopServer() throws IOException { _server.close(); }

    private static UlStreamData open( String params, boolean server_security ) {
        UlStreamData stream = new UlSecureSocketStreamBase().create( params, new UlSyncStmt(), server_security );
        // The message is the stream's last error, so a failed open says why; a null stream from
        // create would fail here with a NullPointerException instead.
        assertTrue( String.valueOf( stream.getLastError() ), stream.open() );
        return stream;
    }

    private static Socket socket( UlStreamData stream ) {
        // Fails with a ClassCastException if the stream is not a SocketData.
        return ( (UlSocketStream.SocketData) stream )._connection._socket;
    }

    private static String readBack( UlStreamData stream, int length ) throws IOException {
        byte[] bytes = new byte[length];
        // The server's reply can arrive in pieces, so read is repeated until all length bytes are
        // filled.
        for ( int done = 0; done < length; ) { done += stream.read( bytes, done, length - done ); }
        return new String( bytes );
    }

    @Test
    public void createRefusesBadParameterStrings() {
        UlSecureSocketStreamBase base = new UlSecureSocketStreamBase();
        assertNotNull( base.create( _params, new UlSyncStmt(), true ) );
        // No host leaves _host null in getOptions, a port of x makes parseInt throw, and a bare
        // timeout has no '=' so parseOptions gives null.
        assertNull( base.create( "port=4443", new UlSyncStmt(), true ) );
        assertNull( base.create( "host=localhost;port=x", new UlSyncStmt(), true ) );
        assertNull( base.create( "host=localhost;port=4443;timeout", new UlSyncStmt(), true ) );
        UlSyncStmt stmt = new UlSyncStmt();
        // The certificate file does not exist, so opening it for the trusted certificates is
        // expected to leave an IOException on stmt.
        assertNull( base.create( "host=localhost;port=4443;trusted_certificates=missing.pem", stmt, true ) );
        assertTrue( stmt.getError() instanceof IOException );
    }

    @Test
    public void opensWithChosenSuiteAndEchoesEachWriteForm() throws IOException {
        UlStreamData stream = open( _params + ";certificate_name=localhost;cipher_suites=TLS_AES_128_GCM_SHA256", true );
        // The suite is read from the live session, so it proves cipher_suites reached the socket.
        assertEquals( "TLS_AES_128_GCM_SHA256", ( (SSLSocket) socket( stream ) ).getSession().getCipherSuite() );
        // The offset form sends only bytes 1 to 3 of xabcx, so abc comes back.
        stream.write( "xabcx".getBytes(), 1, 3 );
        assertEquals( "abc", readBack( stream, 3 ) );
        stream.write( "hello".getBytes() );
        assertEquals( "hello", readBack( stream, 5 ) );
        stream.write( 'z' );
        assertEquals( "z", readBack( stream, 1 ) );
    }

    @Test
    public void serverCertificateIsChecked() throws IOException {
        UlStreamData stream = open( _params + ";certificate_name=other", true );
        ( (UlSocketStream.SocketData) stream )._connection._output = null; // nothing may be sent
        try {
            stream.write( 'a' );
            fail();
        } catch( SSLHandshakeException e ) {
            assertEquals( "Server does not match security parameters", e.getMessage() );
        }
        assertTrue( socket( stream ).isClosed() );
        // Without server security, realCertificateCallback returns true whatever certificate_name
        // says, so this write succeeds.
        open( _params + ";certificate_name=other", false ).write( 'a' );
        // Dropping trusted_certificates leaves the JVM's default trust store, which is not
        // expected to hold the server's self-signed certificate, so open should fail in the
        // handshake.
        stream = new UlSecureSocketStreamBase().create( _params.split( ";trusted" )[0], new UlSyncStmt(), true );
        assertFalse( stream.open() );
        assertTrue( stream.getLastError() instanceof SSLHandshakeException );
    }

    @Test( expected = SocketTimeoutException.class, timeout = 5000 )
    public void readTimesOut() throws IOException {
        // Nothing was sent, so nothing comes back; the 200 ms socket time out makes read throw
        // well inside the 5 second test limit.
        open( _params + ";timeout=200", true ).read( new byte[1], 0, 1 );
    }

    @Test
    public void closedConnectionReopensOnWrite() throws IOException {
        UlStreamData stream = open( _params, true );
        // The next write goes through ensureOpen, which reopens the closed socket.
        stream.close();
        stream.write( "again".getBytes() );
        assertEquals( "again", readBack( stream, 5 ) );
        ( (UlSecureSocketStreamBase.SecureSocketData) stream )._sslImpl._certificateName = "other";
        stream.close();
        try { stream.write( 'a' ); fail(); } catch( SSLHandshakeException e ) { }
    }

    @Test
    public void clientPortStaysInRangeOnOpenAndReopen() throws IOException {
        int lo;
        // Binding port 0 and closing at once finds a port that was just free, the start of the
        // range lo to lo + 9.
        try ( ServerSocket free = new ServerSocket( 0 ) ) { lo = free.getLocalPort(); }
        UlStreamData stream = open( _params + ";client_port=" + lo + "-" + ( lo + 9 ), true );
        // The first pass checks the port chosen by open, the second the port chosen by the reopen
        // that the write triggered.
        for ( int i = 0; i < 2; i++ ) {
            int port = socket( stream ).getLocalPort();
            assertTrue( port >= lo && port <= lo + 9 );
            stream.close();
            stream.write( 'r' );
            assertEquals( "r", readBack( stream, 1 ) );
        }
    }
}
