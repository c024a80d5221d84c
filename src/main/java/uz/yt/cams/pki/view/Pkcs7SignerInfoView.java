/*
 * Display copy of one signer's verification results, filled field by field through setters; it has
 * no getters, so nothing in this class reads the values back. Unlike the dto, it has no
 * unsigned-attributes field, so those attributes never reach the view.
 */
package uz.yt.cams.pki.view;

import java.util.List;

/**
 * View of {@link uz.yt.cams.pki.dto.Pkcs7SignerInfo}. Binary values are hex, except the OCSP
 * response which is Base64; dates are formatted.
 */
public class Pkcs7SignerInfoView {

    private SignerIdView signerId;
    private String signature;
    private String signingTime;
    private String digest;
    /**
     * Stored as passed, so it is the same list object the caller holds.
     */
    private List<String> policyIdentifiers;
    /**
     * Starts false because Java booleans default to false, so a view whose setter is never called
     * reads as unverified.
     */
    private boolean verified;
    private CertificateView[] certificate;
    private boolean certificateVerified;
    private CertificateView trustedCertificate;
    /**
     * A String form of the error rather than the exception object; null when none was set.
     */
    private String exception;

    // online
    private TimeStampInfoView timeStampInfo;
    /**
     * Also starts false, so a view built without the online checks reports the certificate as not
     * valid at signing time.
     */
    private boolean certificateValidAtSigningTime;
    private RevokedStatusInfoView revokedStatusInfo;
    private String OCSPResponse;
    private String statusUpdatedAt;
    private String statusNextUpdateAt;

    public void setSignerId(SignerIdView signerId) {
        this.signerId = signerId;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSigningTime(String signingTime) {
        this.signingTime = signingTime;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public void setPolicyIdentifiers(List<String> policyIdentifiers) {
        this.policyIdentifiers = policyIdentifiers;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setCertificate(CertificateView[] certificate) {
        this.certificate = certificate;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public void setTrustedCertificate(CertificateView trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setTimeStampInfo(TimeStampInfoView timeStampInfo) {
        this.timeStampInfo = timeStampInfo;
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
