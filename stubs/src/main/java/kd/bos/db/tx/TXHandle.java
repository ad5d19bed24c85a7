/* Stand-in for the platform: a transaction scope; the in-memory store has no transactions, so closing does nothing. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
