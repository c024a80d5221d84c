/*
 * Checked exception signalling that a certificate chain could not be built; its four constructors
 * pass an optional message and cause straight to Exception.
 */
package uz.yt.cams.pki.exception;

/**
 *
 * Ushbu <code>Exception</code> tizim sertifikat zanjirini quriy olmay qolganda botlatiladi.
 */
public class CertificatePathBuildException extends Exception {

    public CertificatePathBuildException() {}

    public CertificatePathBuildException(String message) {
        super(message);
    }

    public CertificatePathBuildException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificatePathBuildException(Throwable cause) {
        super(cause);
    }
}
