package uz.yt.eimzo.dto;

/**
 * The web service's answer, e.g. {"success": true, "data": "..."}. For a sign-in, data holds the
 * key the authorize page takes as ukey.
 */
public class UKeyResponse {
    private boolean success;
    private String data;

    public boolean isSuccess() {
        return success;
    }

    public String getData() {
        return data;
    }
}
