package welredex.ultralite.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the stream classes for TCP/IP sockets.
 */
public abstract class UlSocketStream {
    /** Parse the options in url into data, then start it up. */
    protected boolean initialize( SocketData data, String url ) {
        return data.getOptions( url ) && data.startUp();
    }

    /** Split name=value pairs separated by ';'; null when a part has no '='. */
    static Map<String, String> parseOptions( String options ) {
        Map<String, String> values = new HashMap<>();
        for ( String part : options.split( ";" ) ) {
            int eq = part.indexOf( '=' );
            if ( eq < 0 ) { return null; }
            values.put( part.substring( 0, eq ).trim(), part.substring( eq + 1 ).trim() );
        }
        return values;
    }

    /** Holds the connection data for a TCP/IP socket. */
    protected abstract static class SocketData extends UlStreamData {
        /** Read host, port, timeout and client_port from the options string. */
        protected boolean getOptions( String options ) {
            Map<String, String> values = parseOptions( options );
            if ( values == null ) { return false; }
            _host = values.get( "host" );
            try {
                _port_number = Integer.parseInt( values.get( "port" ) );
                _time_out = Integer.parseInt( values.getOrDefault( "timeout", "0" ) );
                String[] range = values.getOrDefault( "client_port", "0" ).split( "-" );
                _client_port_lo = Integer.parseInt( range[0].trim() );
                _client_port_hi = Integer.parseInt( range[range.length - 1].trim() );
            } catch( NumberFormatException e ) {
                return false;
            }
            return _host != null;
        }

        /** Resolve the server name. */
        protected boolean startUp() {
            try {
                _server_name = InetAddress.getByName( _host );
            } catch( IOException e ) {
                diagnoseError( e );
                return false;
            }
            return true;
        }

        /** Keep the error for the caller. */
        protected void diagnoseError( Exception ex ) {
            _lastError = ex;
        }

        /** null when that fails. */
        protected abstract SocketConnection createConnection( Socket socket,
                                                              InputStream input,
                                                              OutputStream output );

        /** Connect, from a port in the client port range when one is given. */
        public boolean open() {
            Socket socket = null;
            try {
                for ( int i = _client_port_lo; socket == null; i++ ) {
                    try {
                        socket = _client_port_hi == 0
                            ? new Socket( _server_name, _port_number )
                            : new Socket( _server_name, _port_number, InetAddress.getLocalHost(), i );
                    } catch( IOException e ) {
                        if ( _client_port_hi == 0 || i == _client_port_hi ) { throw e; }
                    }
                }
                socket.setSoTimeout( _time_out );
                _connection = createConnection( socket, socket.getInputStream(), socket.getOutputStream() );
            } catch( IOException e ) {
                diagnoseError( e );
                return false;
            }
            return _connection != null;
        }

        public void write( byte[] bytes, int offset, int length ) throws IOException {
            _connection.socketSend( bytes, offset, length );
        }

        public void write( byte[] bytes ) throws IOException { _connection.socketSend( bytes ); }

        public void write( int b ) throws IOException { _connection.socketSend( b ); }

        public int read( byte[] bytes, int offset, int length ) throws IOException {
            return _connection.socketRead( bytes, offset, length );
        }

        public void close() throws IOException { _connection.close(); }

        /** Resolved into _server_name by startUp. */
        protected String _host;
        protected InetAddress _server_name;
        protected int _port_number;
        /** The client port range; 0 for any port. */
        protected int _client_port_lo;
        protected int _client_port_hi;
        /** Read time out in milliseconds; 0 for no limit. */
        protected int _time_out;
        protected SocketConnection _connection;
    }

    /** Manages a TCP/IP socket connection and its reconnection. */
    protected abstract static class SocketConnection {
        protected SocketConnection( Socket socket,
                                    InputStream input,
                                    OutputStream output,
                                    SocketData data ) {
            _socket = socket;
            _input = input;
            _output = output;
            _data = data;
        }

        protected abstract boolean reopen();

        /** Reopen a closed socket; throw when that fails. */
        protected void ensureOpen() throws IOException {
            if ( _socket.isClosed() && !reopen() ) {
                throw new IOException( "Could not reopen the connection", _data._lastError );
            }
        }

        protected void socketSend( byte[] bytes, int offset, int length ) throws IOException {
            ensureOpen();
            _output.write( bytes, offset, length );
            _output.flush();
        }

        protected void socketSend( byte[] bytes ) throws IOException {
            ensureOpen();
            _output.write( bytes );
            _output.flush();
        }

        protected void socketSend( int b ) throws IOException {
            ensureOpen();
            _output.write( b );
            _output.flush();
        }

        /** The end of the stream closes the connection. */
        protected int socketRead( byte[] bytes, int offset, int length ) throws IOException {
            int count = _input.read( bytes, offset, length );
            if ( count == -1 ) { close(); }
            return count;
        }

        protected void close() throws IOException { _socket.close(); }

        protected Socket _socket;
        protected InputStream _input;
        protected OutputStream _output;
        protected SocketData _data;
    }
}
