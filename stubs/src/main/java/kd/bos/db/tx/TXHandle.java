package kd.bos.db.tx;

import host.Store;

/**
 * Host stand-in: a transaction handle. When marked for rollback, closing it undoes what was
 * stored since it was opened.
 */
public class TXHandle implements AutoCloseable {
    private final int start = Store.journalSize();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.undoTo(start);
        }
    }
}
