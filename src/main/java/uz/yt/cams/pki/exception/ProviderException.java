package uz.yt.cams.pki.exception;

/**
 *
 * Ushbu istisno providerlarda yuz bergan xatolikni o'z ichiga olib keladi.
 */
public class ProviderException extends Exception {

    public ProviderException() {}

    public ProviderException(String message) {
        super(message);
    }

    public ProviderException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProviderException(Throwable cause) {
        super(cause);
    }
}
