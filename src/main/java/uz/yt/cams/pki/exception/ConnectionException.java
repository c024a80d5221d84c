/*
 * Checked exception for network communication failures; the constructors forward an optional
 * message and cause to Exception, and OCSP callers here catch it.
 */
package uz.yt.cams.pki.exception;

/**
 *
 * Ushbu istisno tarmoq aloqalarida xatolik yuz berganda ishlatiladi.
 */
public class ConnectionException extends Exception {

    public ConnectionException() {}

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
