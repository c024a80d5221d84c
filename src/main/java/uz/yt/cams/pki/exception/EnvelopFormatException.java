/*
 * Checked exception for a malformed envelope; besides the message and cause forms, the last
 * constructor forwards the flags that decide whether suppressed exceptions and a stack trace are
 * recorded.
 */
package uz.yt.cams.pki.exception;

public class EnvelopFormatException extends Exception {

    public EnvelopFormatException() {}

    public EnvelopFormatException(String message) {
        super(message);
    }

    public EnvelopFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public EnvelopFormatException(Throwable cause) {
        super(cause);
    }

    public EnvelopFormatException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
