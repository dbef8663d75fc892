package welredex.ultralite.runtime;

/**
 * The caller's synchronization statement; the stream records on it why it
 * could not be set up.
 */
public class UlSyncStmt {
    void setError( Exception error ) { _error = error; }

    public Exception getError() { return _error; }

    protected Exception _error;
}
