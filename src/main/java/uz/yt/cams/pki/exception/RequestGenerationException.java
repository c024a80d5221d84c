/*
 * Checked exception raised while generating an OCSP request; the status provider catches it from
 * the OCSP client and either stores it on the certificate info or wraps it.
 */
package uz.yt.cams.pki.exception;

/**
 *
 * Ushbu <code>Exception</code> OCSP murojat generatsiyasida yuz beradi.
 */
public class RequestGenerationException extends Exception {

    public RequestGenerationException() {}

    public RequestGenerationException(String message) {
        super(message);
    }

    public RequestGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestGenerationException(Throwable cause) {
        super(cause);
    }
}
