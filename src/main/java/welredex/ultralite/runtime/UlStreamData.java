package welredex.ultralite.runtime;

import java.io.IOException;

/**
 * A synchronization stream as its caller sees it.
 */
public abstract class UlStreamData {
    /** Connect to the server; false when that fails, see getLastError. */
    public abstract boolean open();

    public abstract void write( byte[] bytes, int offset, int length ) throws IOException;

    public abstract void write( byte[] bytes ) throws IOException;

    public abstract void write( int b ) throws IOException;

    /** Read up to length bytes; -1 at the end of the stream. */
    public abstract int read( byte[] bytes, int offset, int length ) throws IOException;

    public abstract void close() throws IOException;

    public Exception getLastError() { return _lastError; }

    protected Exception _lastError;
}
