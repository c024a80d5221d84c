/*
 * Extends the basic timestamp data with certificate-check results. These are a certificate array,
 * the trusted certificate it was checked against, and flags for digest verification, certificate
 * verification and validity at signing time. It also holds online revocation status with OCSP
 * response bytes and status update times. Each flag starts false, so a check that was never run
 * reads as failed. The converter turns all of this into a TimeStampInfoView and skips the trusted
 * certificate, revocation info, OCSP response and status dates when they are null.
 */
package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

public class TimeStampInfo extends TimeStampBasicInfo {

    private X509Certificate[] certificate;
    /**
     * This flag only covers the digest check; the inherited verified flag is the overall result.
     */
    private boolean digestVerified = false; // digest
    private boolean certificateVerified = false;

    /**
     * This is optional; the converter adds it to the view only when it is non-null.
     */
    private X509Certificate trustedCertificate;
    private boolean certificateValidAtSigningTime = false;

    // online
    private RevokedStatusInfo revokedStatusInfo;
    /**
     * Raw response bytes, which the converter Base64-encodes only when they are present.
     */
    private byte[] OCSPResponse;
    private Date statusUpdatedAt; // OCSP, CRL
    private Date statusNextUpdateAt; // OCSP, CRL

    public X509Certificate[] getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate[] certificate) {
        this.certificate = certificate;
    }

    public boolean isDigestVerified() {
        return digestVerified;
    }

    public void setDigestVerified(boolean digestVerified) {
        this.digestVerified = digestVerified;
    }

    public boolean isCertificateVerified() {
        return certificateVerified;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }

    public boolean isCertificateValidAtSigningTime() {
        return certificateValidAtSigningTime;
    }

    public void setCertificateValidAtSigningTime(boolean certificateValidAtSigningTime) {
        this.certificateValidAtSigningTime = certificateValidAtSigningTime;
    }

    public byte[] getOCSPResponse() {
        return OCSPResponse;
    }

    public void setOCSPResponse(byte[] OCSPResponse) {
        this.OCSPResponse = OCSPResponse;
    }

    public Date getStatusUpdatedAt() {
        return statusUpdatedAt;
    }

    public void setStatusUpdatedAt(Date statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public Date getStatusNextUpdateAt() {
        return statusNextUpdateAt;
    }

    public void setStatusNextUpdateAt(Date statusNextUpdateAt) {
        this.statusNextUpdateAt = statusNextUpdateAt;
    }

    public X509Certificate getTrustedCertificate() {
        return trustedCertificate;
    }

    public void setTrustedCertificate(X509Certificate trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }
}
