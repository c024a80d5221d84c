/*
 * Checked exception for a certificate that fails verification; DefaultCertificateStatusProvder
 * raises it when no OCSP location can be read from a certificate's authority information access
 * extension.
 */
package uz.yt.cams.pki.exception;

/**
 *
 * Ushbu istisno sertifikatni tekshirishda
 * sertifikat tekshiruvdan o'tmay qolganda yuz beradi.
 */
public class CertificateVerificationException extends Exception {

    public CertificateVerificationException() {}

    public CertificateVerificationException(String message) {
        super(message);
    }

    public CertificateVerificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateVerificationException(Throwable cause) {
        super(cause);
    }
}
