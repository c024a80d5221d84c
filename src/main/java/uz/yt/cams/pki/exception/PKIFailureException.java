/*
 * Checked exception for a TSA answer that grants nothing; TsaClient throws it with the status and
 * the status text in its message.
 */
package uz.yt.cams.pki.exception;

/**
 *
 * Ushbu istisno TSA server muvaffaqiyatsiz javob qaytarganda ishlatiladi.
 */
public class PKIFailureException extends Exception {

    public PKIFailureException() {}

    public PKIFailureException(String message) {
        super(message);
    }

    public PKIFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public PKIFailureException(Throwable cause) {
        super(cause);
    }
}
