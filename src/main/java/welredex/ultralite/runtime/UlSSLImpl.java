package welredex.ultralite.runtime;

import com.certicom.net.ssl.SSLContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The welreDex wrapper of the 3rd party SSL implementation.
 */
public class UlSSLImpl {
    /** Constructor; server_security asks that the server's name be checked. */
    public UlSSLImpl( boolean server_security ) {
        _serverSecurity = server_security;
    }

    /** Read trusted_certificates, certificate_name and cipher_suites from the options string. */
    public boolean getOptions( String options ) {
        Map<String, String> values = UlSocketStream.parseOptions( options );
        if ( values == null ) { return false; }
        _trustedCertificates = values.get( "trusted_certificates" );
        _certificateName = values.get( "certificate_name" );
        if ( values.containsKey( "cipher_suites" ) ) {
            _cipherSuites = values.get( "cipher_suites" ).split( "\\s*,\\s*" );
        }
        return true;
    }

    /** The cipher suites given in the options, else the context's default. */
    public String[] getCipherSuite() {
        return _cipherSuites != null ? _cipherSuites : _context.getSocketFactory().getDefaultCipherSuites();
    }

    /**
     * Build the SSL context, trusting the certificates of trusted_certificates
     * when given. Returns null after recording the reason on stmt.
     */
    public SSLContext initContext( UlSyncStmt stmt ) {
        try {
            TrustManager[] trust_managers = null;
            if ( _trustedCertificates != null ) {
                KeyStore store = KeyStore.getInstance( KeyStore.getDefaultType() );
                store.load( null, null );
                try ( FileInputStream input = new FileInputStream( _trustedCertificates ) ) {
                    for ( Certificate cert : CertificateFactory.getInstance( "X.509" ).generateCertificates( input ) ) {
                        store.setCertificateEntry( "trusted" + store.size(), cert );
                    }
                }
                TrustManagerFactory factory =
                    TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
                factory.init( store );
                trust_managers = factory.getTrustManagers();
            }
            _context = SSLContext.getInstance( "TLS" );
            _context.init( trust_managers );
            return _context;
        } catch( IOException | GeneralSecurityException e ) {
            stmt.setError( e );
            return null;
        }
    }

    /**
     * With server security and a certificate_name, the CN of the server
     * certificate's subject must equal that name.
     */
    public boolean realCertificateCallback( SSLSession session ) {
        if ( !_serverSecurity || _certificateName == null ) { return true; }
        try {
            for ( Rdn rdn : new LdapName( session.getPeerPrincipal().getName() ).getRdns() ) {
                if ( rdn.getType().equalsIgnoreCase( "CN" ) && _certificateName.equals( rdn.getValue() ) ) {
                    return true;
                }
            }
        } catch( SSLPeerUnverifiedException | InvalidNameException e ) {
            // A server without a readable name does not match.
        }
        return false;
    }

    /** Passes the session of each completed handshake to a UlSSLHandshake. */
    static class HandshakeListener implements HandshakeCompletedListener {
        HandshakeListener( UlSSLHandshake handshake ) { _handshake = handshake; }

        public void handshakeCompleted( HandshakeCompletedEvent event ) {
            _handshake.certificateCallback( event.getSession() );
        }

        private final UlSSLHandshake _handshake;
    }

    protected boolean _serverSecurity;
    /** File of trusted certificates; null for the JVM's default trust store. */
    protected String _trustedCertificates;
    protected String _certificateName;
    /** null for the context's default. */
    protected String[] _cipherSuites;
    protected SSLContext _context;
}
