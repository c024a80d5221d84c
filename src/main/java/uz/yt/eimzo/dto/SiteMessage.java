package uz.yt.eimzo.dto;

/**
 * A site's answer to an uploaded PKCS#7, e.g. {"success": true, "message": "..."}.
 */
public class SiteMessage {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
