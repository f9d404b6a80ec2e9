/*
 * Unchecked exception carrying only a message, which may be null.
 */
package lifecycle;

import javax.annotation.CheckForNull;

public final class MessageException extends RuntimeException {
    public MessageException(@CheckForNull String message) {
        super(message);
    }
}
