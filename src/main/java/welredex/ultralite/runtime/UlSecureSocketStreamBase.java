package welredex.ultralite.runtime;

import com.certicom.net.ssl.SSLContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stream class for secure sockets (TCP/IP over SSL). Instances of this
 * class will be used to send requests to a remote server and to receive
 * responses.
 */
public class UlSecureSocketStreamBase extends UlSocketStream {
    /**
     * Create a new SecureSocketData object, set up the welreDex wrapper
     * implementation and the callback object for the 3rd party
     * implementation.
     */
    public UlStreamData create( String url,
                                Object stmt,
                                boolean server_security ) {
        // If initialization fails, return null, otherwise
        // return the created object.
        SecureSocketData data = new SecureSocketData( server_security );
        // The statement must be set before initialize, because startUp passes it to initContext.
        data.setStmt( (UlSyncStmt) stmt );
        if ( !initialize( data, url ) ) {
            // A null result tells the caller that setup failed.
            data = null;
        }
        return data;
    }

    /**
     * Holds the connection data for a secure TCP/IP socket.
     */
    protected static class SecureSocketData extends UlSocketStream.SocketData
                                            implements UlSSLHandshake {

        /** Constructor. */
        SecureSocketData( boolean server_security ) {
            super();
            _sslImpl = new UlSSLImpl( server_security );
            // This starts at 1 (no handshake) so that a send before certificateCallback has
            // reported fails with "No handshake".
            _handshakeState = 1;
        }

        /** Set the statement. */
        void setStmt( UlSyncStmt stmt ) {
            _stmt = stmt;
        }

        /** Create an SSLSocket from the SSLSocketFactory. */
        SSLSocket createSecureConnection( Socket socket ) {
            try {
                SSLSocket secure_socket;
                secure_socket =
                    (SSLSocket) _factory.createSocket(  socket,
                                                        _server_name.getHostAddress(),
                                                        _port_number,
                                                        true
                                                    );
                // Nagle's algorithm is left on, the same as for the plain socket in reopen.
                secure_socket.setTcpNoDelay( false );
                // Only the cipher suites chosen by _sslImpl are enabled. They come from the
                // options parsed in getOptions.
                secure_socket.setEnabledCipherSuites( _sslImpl.getCipherSuite() );
                // The listener is registered before startHandshake so that the completion callback
                // can reach certificateCallback and set _handshakeState.
                secure_socket.addHandshakeCompletedListener( new UlSSLImpl.HandshakeListener(this) );
                secure_socket.startHandshake();

                return secure_socket;
            } catch( IOException ex ) {
                // Any failure while creating the socket or during the handshake returns null. Both
                // callers treat null as a failed connection.
                diagnoseError( ex );
                return null;
            }
        }

        /**
         * Wrap the given socket in a secure connection.
         */
        protected SocketConnection createConnection( Socket socket,
                                                     InputStream input,
                                                     OutputStream output ) {
            InputStream     secure_input;
            OutputStream    secure_output;
            SocketConnection  connection;

            // The plain input and output streams are not used. All traffic goes through the SSL
            // socket's streams.
            _secureSocket = createSecureConnection( socket );
            if ( _secureSocket == null ) { return null; }
                
            try {
                secure_input = _secureSocket.getInputStream();
                secure_output = _secureSocket.getOutputStream();
            } catch( IOException e ) {
                diagnoseError( e );
                return null;
            }
            connection =
                new SecureSocketConnection( _secureSocket, secure_input, secure_output, this );

            return connection;
        }

        /**
         * Open parameters from the synchronization stream string for a secure
         * socket stream.
         */
        protected boolean getOptions( String options ) {
            // Base socket options are parsed first, then the SSL options from the same string.
            // Either one failing rejects the whole string.
            if ( !super.getOptions( options ) )
                return false;

            if ( !_sslImpl.getOptions( options ) )
                return false;

            return true;
        }

        /** Perform end-of-construction initialization. */
        protected boolean startUp() {
            if ( !super.startUp() ) { return false; }

            _context = _sslImpl.initContext( _stmt );
            if ( _context == null )
                return false;

            // createSecureConnection uses _factory, so startUp must succeed before any connection
            // is made.
            _factory = _context.getSocketFactory();

            return true;
        }

        /** was the SSL handshake successful? relevant only if secure.*/
        protected int getHandshakeState() { return _handshakeState; }

        /**
         * Implementation of the certificateCallback function. This function
         * is the call to the 3rd party library that implements the
         * certificate validation.
         */
        public void certificateCallback( SSLSession session ) {
            // A passing certificate check sets the state to 3 (ok) and a failing one to 2 (error);
            // socketSend reads this value on the first send.
            if ( _sslImpl.realCertificateCallback( session ) ) { _handshakeState = 3; }
            else { _handshakeState = 2; }
        }

        ///////////////////////////////////////////////////////////////////////
        // Data members
        ///////////////////////////////////////////////////////////////////////

        /** The secure socket. */
        protected SSLSocket _secureSocket;
        
        /** Object implementing the SSL secure connection. */
        protected UlSSLImpl _sslImpl;

        /** An SSLContext configured with all needed security information. */
        protected SSLContext _context;

        /** Secure socket factory, used to produce SSLSockets needed in
            order to talk to a secure endpoint. */
        protected SSLSocketFactory _factory;

        // Handshake state: 1 = no handshake, 2 = error, 3 = ok
        protected int _handshakeState;

        /** SyncStmt passed to the SSL implementation when initializing
         *  the context.
         */
        protected UlSyncStmt _stmt;
    }

    /**
     * Manages TCP/IP socket reconnection for a secure socket.
     */
    protected static class SecureSocketConnection extends SocketConnection {
        /** Constructor. */
        protected SecureSocketConnection( Socket socket,
                                          InputStream input,
                                          OutputStream output,
                                          SocketData data ) {
            super( socket, input, output, data );
        }

        /**
         * Reestablish the socket connection.
         */
        protected boolean reopen() {
            Socket      socket = null;

            // With no server name there is nothing to reconnect to.
            if ( _data._server_name == null ) { return false; }

            try {
                //
                // The first phase establishes the socket
                //
                if ( _data._client_port_hi != 0 ) {
                    for (   int i = _data._client_port_lo;
                            ;
                            i++ ) {
                        try {
                            socket =
                                new Socket( _data._server_name,
                                            _data._port_number,
                                            InetAddress.getLocalHost(),
                                            i);
                            break;
                        } catch ( IOException e ) {
                            // Give up at the top of the range, otherwise try next port
                            if ( i == _data._client_port_hi ) {
                                return false;
                            }
                        }
                    }
                } else {
                    socket = new Socket( _data._server_name, _data._port_number );
                }

                //
                // Second phase is to set the socket so that reads will
                // time out.
                //
                try {
                    socket.setTcpNoDelay( false );
                    // Reads time out after _time_out milliseconds. A value of 0 means reads wait
                    // without limit.
                    socket.setSoTimeout( _data._time_out );
                } catch ( SocketException e ) {
                    return false;
                }
            } catch( IOException e ) {
                return false;
            }
            // The new plain socket goes through a full new handshake, which updates
            // _handshakeState through certificateCallback.
            SSLSocket secure_socket = ((SecureSocketData)_data).createSecureConnection(socket);
            if ( secure_socket == null ) { return false; }

            //
            // We made it, fill in the state information.
            //
            try {
                // Connection fields are replaced only after the secure socket has been created.
                _socket = secure_socket;
                _input = secure_socket.getInputStream();
                _output = secure_socket.getOutputStream();
                _checkedHandshake = false;
            } catch( IOException e ) {
                _data.diagnoseError( e );
                return false;
            }
            
            return true;
        }

        /**
         * Check the handshake status once, then send.
         */
        
         protected void socketSend(byte[] bytes, int offset, int length) throws java.io.IOException {
             ensureOpen();
             if (!_checkedHandshake){
                 if (_data instanceof SecureSocketData){
                    SecureSocketData ssdata = (SecureSocketData)_data;
                    int state = ssdata.getHandshakeState();
                    // State 1 means certificateCallback never ran. It throws without closing and
                    // leaves _checkedHandshake false, so the next send checks again.
                    if (state == 1){
                        throw new javax.net.ssl.SSLHandshakeException("No handshake");
                    } else if (state == 2){
                        close();
                        throw new javax.net.ssl.SSLHandshakeException("Server does not match security parameters");
                    }
                    // Only a state other than 1 or 2 gets here. After that, later sends on this
                    // connection skip the check.
                    _checkedHandshake = true;
                } else throw new javax.net.ssl.SSLHandshakeException("Could not check handshake, wrong socket data type");
             }
             super.socketSend(bytes, offset, length);
        }
        
        protected void socketSend(byte[] bytes) throws java.io.IOException {
             ensureOpen();
             if (!_checkedHandshake){
                 if (_data instanceof SecureSocketData){
                    SecureSocketData ssdata = (SecureSocketData)_data;
                    int state = ssdata.getHandshakeState();
                    if (state == 1){
                        throw new javax.net.ssl.SSLHandshakeException("No handshake");
                    } else if (state == 2){
                        close();
                        throw new javax.net.ssl.SSLHandshakeException("Server does not match security parameters");
                    }
                    _checkedHandshake = true;
                } else throw new javax.net.ssl.SSLHandshakeException("Could not check handshake, wrong socket data type");
             }
             super.socketSend(bytes);
        }
        
        protected void socketSend(int b) throws java.io.IOException {
             ensureOpen();
             if (!_checkedHandshake){
                 if (_data instanceof SecureSocketData){
                    SecureSocketData ssdata = (SecureSocketData)_data;
                    int state = ssdata.getHandshakeState();
                    if (state == 1){
                        throw new javax.net.ssl.SSLHandshakeException("No handshake");
                    } else if (state == 2){
                        close();
                        throw new javax.net.ssl.SSLHandshakeException("Server does not match security parameters");
                    }
                    _checkedHandshake = true;
                } else throw new javax.net.ssl.SSLHandshakeException("Could not check handshake, wrong socket data type");
             }
             super.socketSend(b);
        }
        
         
        /**
         * Set once the handshake state has been confirmed; reopen clears it.
         */
        boolean _checkedHandshake = false;
        
    }

    ///////////////////////////////////////////////////////////////////////
    // Local data members.
    ///////////////////////////////////////////////////////////////////////

    /** Debug switch for progress output. */
    static final boolean DUMP_PROGRESS =
    // BEGIN DEBUG
        false;
    // END DEBUG

}
