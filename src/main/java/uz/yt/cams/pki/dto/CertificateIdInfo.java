/*
 * Holds the revocation-check state for one certificate paired with its issuer. The two
 * certificates are fixed at construction. Status validity, OCSP response bytes, status update
 * times, revocation details and any failure exception are set later through setters. Equality and
 * hash code use only the issuer and subject certificates, so two instances for the same pair are
 * equal whatever status they carry, and an instance stays usable as a hash key while its status
 * changes.
 */
package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Objects;

public class CertificateIdInfo {

    private byte[] OCSPResponse;
    /**
     * This starts false and becomes true only through setStatusValid; the inline note names OCSP
     * and CRL as the status sources.
     */
    private boolean statusValid = false; // OCSP, CRL
    private Date statusUpdatedAt;
    private Date statusNextUpdateAt;
    private final X509Certificate issuerCertificate;
    private final X509Certificate subjectCertificate;
    private RevokedStatusInfo revokedStatusInfo;
    private Exception exception;

    public CertificateIdInfo(X509Certificate issuerCertificate, X509Certificate subjectCertificate) {
        this.issuerCertificate = issuerCertificate;
        this.subjectCertificate = subjectCertificate;
    }

    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    public X509Certificate getSubjectCertificate() {
        return subjectCertificate;
    }

    public boolean isStatusValid() {
        return statusValid;
    }

    public void setStatusValid(boolean statusValid) {
        this.statusValid = statusValid;
    }

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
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

    @Override
    public int hashCode() {
        int hash = 7;
        // The hash covers the same two fields as equals, which keeps the equals/hashCode contract;
        // Objects.hashCode maps a null certificate to 0.
        hash = 97 * hash + Objects.hashCode(this.issuerCertificate);
        hash = 97 * hash + Objects.hashCode(this.subjectCertificate);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The exact class is compared, so an instance of a subclass never equals a plain
        // CertificateIdInfo, and the reverse holds too.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertificateIdInfo other = (CertificateIdInfo) obj;
        if (!Objects.equals(this.issuerCertificate, other.issuerCertificate)) {
            return false;
        }
        if (!Objects.equals(this.subjectCertificate, other.subjectCertificate)) {
            return false;
        }
        return true;
    }
}
