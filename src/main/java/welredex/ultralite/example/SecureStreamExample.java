package welredex.ultralite.example;

import java.io.IOException;

import welredex.ultralite.runtime.UlSecureSocketStreamBase;
import welredex.ultralite.runtime.UlStreamData;
import welredex.ultralite.runtime.UlSyncStmt;

/**
 * Example client: creates a secure stream from the parameter string in the first
 * argument, opens it, sends each further argument as a line and prints each reply.
 */
public class SecureStreamExample {
    public static void main( String[] args ) {
        UlSyncStmt stmt = new UlSyncStmt();
        UlStreamData stream = new UlSecureSocketStreamBase().create( args[0], stmt, true );
        if ( stream == null ) {
            System.out.println( "parameters refused" + ( stmt.getError() == null ? "" : ": " + stmt.getError() ) );
            System.exit( 1 );
        }
        if ( !stream.open() ) {
            System.out.println( "open failed: " + stream.getLastError() );
            System.exit( 1 );
        }
        try {
            byte[] buffer = new byte[4096];
            for ( int i = 1; i < args.length; i++ ) {
                stream.write( ( args[i] + "\n" ).getBytes() );
                // The server writes each line back whole.
                System.out.print( "reply: " + new String( buffer, 0, stream.read( buffer, 0, 4096 ) ) );
            }
            stream.close();
        } catch( IOException e ) {
            System.out.println( "error: " + e );
            System.exit( 1 );
        }
    }
}
