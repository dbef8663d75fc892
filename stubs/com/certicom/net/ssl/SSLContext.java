/*
 * Stand-in for the third-party SSL library, which no registry serves: hands TLS to the JDK.
 * Its sockets call their handshake listeners before startHandshake() returns.
 */
package com.certicom.net.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLContext {
    private final javax.net.ssl.SSLContext _jdk;

    private SSLContext( javax.net.ssl.SSLContext jdk ) { _jdk = jdk; }

    public static SSLContext getInstance( String protocol ) throws GeneralSecurityException {
        return new SSLContext( javax.net.ssl.SSLContext.getInstance( protocol ) );
    }

    public void init( TrustManager[] trust ) throws GeneralSecurityException { _jdk.init( null, trust, null ); }

    public SSLSocketFactory getSocketFactory() {
        SSLSocketFactory jdk = _jdk.getSocketFactory();
        return new SSLSocketFactory() {
            public String[] getDefaultCipherSuites() { return jdk.getDefaultCipherSuites(); }
            public String[] getSupportedCipherSuites() { return jdk.getSupportedCipherSuites(); }
            public Socket createSocket( Socket s, String host, int port, boolean auto_close ) throws IOException {
                return new ListenedSocket( (SSLSocket) jdk.createSocket( s, host, port, auto_close ) );
            }
            // Plain connections are not made through this factory.
            public Socket createSocket( String h, int p ) { throw new UnsupportedOperationException(); }
            // These connecting forms throw UnsupportedOperationException in this stub, where a
            // public SSLSocketFactory opens a TLS socket to the given host and port; here only
            // layering over an existing socket works.
            public Socket createSocket( InetAddress h, int p ) { throw new UnsupportedOperationException(); }
            public Socket createSocket( String h, int p, InetAddress l, int lp ) { throw new UnsupportedOperationException(); }
            public Socket createSocket( InetAddress h, int p, InetAddress l, int lp ) { throw new UnsupportedOperationException(); }
        };
    }

    /** Wraps a JDK socket. */
    private static class ListenedSocket extends SSLSocket {
        private final SSLSocket _jdk;
        private final List<HandshakeCompletedListener> _listeners = new ArrayList<>();

        ListenedSocket( SSLSocket jdk ) { _jdk = jdk; }

        public void startHandshake() throws IOException {
            _jdk.startHandshake();
            HandshakeCompletedEvent event = new HandshakeCompletedEvent( this, _jdk.getSession() );
            for ( HandshakeCompletedListener listener : _listeners ) { listener.handshakeCompleted( event ); }
        }
        public void addHandshakeCompletedListener( HandshakeCompletedListener l ) { _listeners.add( l ); }
        public void removeHandshakeCompletedListener( HandshakeCompletedListener l ) { _listeners.remove( l ); }
        public SSLSession getSession() { return _jdk.getSession(); }
        public String[] getSupportedCipherSuites() { return _jdk.getSupportedCipherSuites(); }
        public String[] getEnabledCipherSuites() { return _jdk.getEnabledCipherSuites(); }
        public void setEnabledCipherSuites( String[] s ) { _jdk.setEnabledCipherSuites( s ); }
        public String[] getSupportedProtocols() { return _jdk.getSupportedProtocols(); }
        public String[] getEnabledProtocols() { return _jdk.getEnabledProtocols(); }
        public void setEnabledProtocols( String[] p ) { _jdk.setEnabledProtocols( p ); }
        public void setUseClientMode( boolean b ) { _jdk.setUseClientMode( b ); }
        public boolean getUseClientMode() { return _jdk.getUseClientMode(); }
        public void setNeedClientAuth( boolean b ) { _jdk.setNeedClientAuth( b ); }
        public boolean getNeedClientAuth() { return _jdk.getNeedClientAuth(); }
        public void setWantClientAuth( boolean b ) { _jdk.setWantClientAuth( b ); }
        public boolean getWantClientAuth() { return _jdk.getWantClientAuth(); }
        public void setEnableSessionCreation( boolean b ) { _jdk.setEnableSessionCreation( b ); }
        public boolean getEnableSessionCreation() { return _jdk.getEnableSessionCreation(); }
        public void setTcpNoDelay( boolean b ) throws SocketException { _jdk.setTcpNoDelay( b ); }
        public InputStream getInputStream() throws IOException { return _jdk.getInputStream(); }
        public OutputStream getOutputStream() throws IOException { return _jdk.getOutputStream(); }
        public int getLocalPort() { return _jdk.getLocalPort(); }
        public boolean isClosed() { return _jdk.isClosed(); }
        public void close() throws IOException { _jdk.close(); }
    }
}
