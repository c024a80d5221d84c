package uz.yt.cams.pki.view;

/**
 * View of {@link uz.yt.cams.pki.dto.RevokedStatusInfo}, the time already formatted.
 */
public class RevokedStatusInfoView {

    private final String revocationTime;
    private final String crlReason;

    public RevokedStatusInfoView(String revocationTime, String crlReason) {
        this.revocationTime = revocationTime;
        this.crlReason = crlReason;
    }
}
