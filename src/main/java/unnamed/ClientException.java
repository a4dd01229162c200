/*
 * Unchecked exception carrying a message and, optionally, the underlying cause.
 */
package unnamed;

public final class ClientException
extends RuntimeException {
    public ClientException(String msg, Throwable e) {
        super(msg, e);
    }

    public ClientException(String msg) {
        super(msg);
    }
}
