/*
 * Checked exception signalling that a certificate chain could not be validated; each constructor
 * only forwards the given message, cause or both to Exception's matching constructor.
 */
package uz.yt.cams.pki.exception;

/**
 *
 * Ushbu <code>Exception</code> tizim sertifikat zanjirini teshira olmay qolganda botlatiladi.
 */
public class CertificatePathValidationException extends Exception {

    public CertificatePathValidationException() {}

    public CertificatePathValidationException(String message) {
        super(message);
    }

    public CertificatePathValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificatePathValidationException(Throwable cause) {
        super(cause);
    }
}
