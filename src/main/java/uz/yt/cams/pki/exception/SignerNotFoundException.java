/*
 * Checked exception used when the certificate of a sought signer is not found; its constructors
 * only forward an optional message and cause to Exception.
 */
package uz.yt.cams.pki.exception;

/**
 *
 * Ushbu istisno izlanaetgan imzolovchining sertifikati topilmaganda ishlatiladi.
 */
public class SignerNotFoundException extends Exception {

    public SignerNotFoundException() {}

    public SignerNotFoundException(String message) {
        super(message);
    }

    public SignerNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignerNotFoundException(Throwable cause) {
        super(cause);
    }
}
