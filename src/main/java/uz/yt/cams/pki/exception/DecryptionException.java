/*
 * Checked exception for decryption failures; besides the usual message and cause forms, the last
 * constructor passes Exception's suppression and writable-stack-trace flags through unchanged.
 */
package uz.yt.cams.pki.exception;

public class DecryptionException extends Exception {

    public DecryptionException() {}

    public DecryptionException(String message) {
        super(message);
    }

    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecryptionException(Throwable cause) {
        super(cause);
    }

    public DecryptionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
