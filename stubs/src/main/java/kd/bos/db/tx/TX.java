package kd.bos.db.tx;

/**
 * Host stand-in: opens transaction handles on the in-memory store.
 */
public class TX {
    private TX() {
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
