/*
 * Stand-in for the remote sync server: a TLS server on loopback with the self-signed test
 * certificate of stubs/server.p12 (stubs/server.pem), writing back what each connection sends.
 */
package syncserver;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServerStandIn {
    /** Listen on port of loopback (0 for a free one) and serve in the background. */
    public static ServerSocket start( int port ) throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        keys.init( KeyStore.getInstance( new File( "stubs/server.p12" ), password ), password );
        SSLContext context = SSLContext.getInstance( "TLS" );
        context.init( keys.getKeyManagers(), null, null );
        ServerSocket server = context.getServerSocketFactory()
            .createServerSocket( port, 50, InetAddress.getLoopbackAddress() );
        new Thread( () -> {
            try {
                while ( true ) {
                    Socket client = server.accept();
                    new Thread( () -> {
                        try ( Socket socket = client ) { socket.getInputStream().transferTo( socket.getOutputStream() ); }
                        catch( Exception e ) { /* the client went away */ }
                    } ).start();
                }
            } catch( Exception closed ) { /* the server socket was closed */ }
        } ).start();
        return server;
    }

    public static void main( String[] args ) throws Exception {
        start( Integer.parseInt( args[0] ) );
        System.out.println( "sync server stand-in on loopback port " + args[0] );
    }
}
