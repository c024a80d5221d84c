/*
 * Extends the basic timestamp view with the certificate array, the result of each verification
 * step and, for online checks, the revocation and OCSP status. Like its parent, it is filled only
 * through setters. Any boolean that is never set reads as false.
 */
package uz.yt.cams.pki.view;

/**
 * View of {@link uz.yt.cams.pki.dto.TimeStampInfo}: the basic timestamp view plus certificate,
 * verification and online status data.
 */
public class TimeStampInfoView extends TimeStampBasicInfoView {

    /**
     * The setter stores the array reference it is given, so later changes the caller makes to that
     * array show through here.
     */
    private CertificateView[] certificate;
    private boolean digestVerified;
    private boolean certificateVerified;
    private CertificateView trustedCertificate;
    /**
     * This is set apart from certificateVerified, so a chain can check out while the certificate
     * was not valid at the time of the timestamp, or the reverse.
     */
    private boolean certificateValidAtSigningTime;

    // online
    private RevokedStatusInfoView revokedStatusInfo;
    private String OCSPResponse;
    /**
     * Both status times are held as strings, so any formatting has to happen before the setter is
     * called.
     */
    private String statusUpdatedAt;
    private String statusNextUpdateAt;

    public void setCertificate(CertificateView[] certificate) {
        this.certificate = certificate;
    }

    public void setDigestVerified(boolean digestVerified) {
        this.digestVerified = digestVerified;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public void setTrustedCertificate(CertificateView trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    public void setCertificateValidAtSigningTime(boolean certificateValidAtSigningTime) {
        this.certificateValidAtSigningTime = certificateValidAtSigningTime;
    }

    public void setRevokedStatusInfo(RevokedStatusInfoView revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }

    public void setOCSPResponse(String OCSPResponse) {
        this.OCSPResponse = OCSPResponse;
    }

    public void setStatusUpdatedAt(String statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public void setStatusNextUpdateAt(String statusNextUpdateAt) {
        this.statusNextUpdateAt = statusNextUpdateAt;
    }
}
