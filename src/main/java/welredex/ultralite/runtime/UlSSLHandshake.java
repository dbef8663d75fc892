package welredex.ultralite.runtime;

import javax.net.ssl.SSLSession;

/**
 * Receives the session of each completed SSL handshake, so that the server's
 * certificate can be checked.
 */
public interface UlSSLHandshake {
    /** Check the certificate of the server in session. */
    void certificateCallback( SSLSession session );
}
