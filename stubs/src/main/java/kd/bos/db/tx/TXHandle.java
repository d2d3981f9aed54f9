package kd.bos.db.tx;

/** Stand-in for the host platform: a handle on the current transaction; closing the outermost one ends it. */
public class TXHandle implements AutoCloseable {

    private boolean closed;

    TXHandle() {
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end();
        }
    }
}
