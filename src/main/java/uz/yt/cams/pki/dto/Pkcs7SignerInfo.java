/*
 * Mutable holder that a verifier fills for one signer. The signer id is fixed at construction.
 * Signature, digest, signing time, attributes and the outcomes of the signature and certificate
 * checks are then set one at a time through setters. The online part carries time-stamp,
 * revocation and OCSP data. No setter checks its value, so any mix of flags and nulls a caller
 * sets is kept as given.
 */
package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.cms.SignerId;

/**
 * Verification results of one PKCS#7 signer. The flags default to false, so nothing reads as
 * verified unless a check sets it. The online fields are filled only by the online verifier.
 */
public class Pkcs7SignerInfo {

    /**
     * Final and set only by the constructor, so it identifies the signer for the object's whole
     * life; a null id is accepted.
     */
    private final SignerId signerId;
    /**
     * Arrays here are stored and returned by reference: if a caller changes the array after
     * setSignature, getSignature returns the changed bytes.
     */
    private byte[] signature;
    private Date signingTime;
    private byte[] digest;
    private AttributeTable unsignedAttributes;
    /**
     * Kept as the list passed in, not copied, so later edits to that list show through.
     */
    private List<String> policyIdentifiers;
    private boolean verified = false; // signature
    /**
     * The signer certificate first, then the built chain once path validation succeeded.
     */
    private X509Certificate[] certificate;
    /**
     * Independent of verified: a signature can check out while the certificate path does not, and
     * each flag is set on its own.
     */
    private boolean certificateVerified = false;
    private X509Certificate trustedCertificate;
    /**
     * Null until setException is called; only another setter call, for example with null, replaces
     * it.
     */
    private Exception exception;

    // online
    private TimeStampInfo timeStampInfo;
    private boolean certificateValidAtSigningTime = false;
    /**
     * No flag marks revocation; a non-null value here is the only sign of it in this class.
     */
    private RevokedStatusInfo revokedStatusInfo;
    /**
     * Raw response bytes, which the view turns into Base64; kept by reference like the other
     * arrays.
     */
    private byte[] OCSPResponse;
    private Date statusUpdatedAt; // OCSP, CRL
    private Date statusNextUpdateAt; // OCSP, CRL

    public Pkcs7SignerInfo(SignerId signerId) {
        this.signerId = signerId;
    }

    public SignerId getSignerId() {
        return signerId;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public byte[] getDigest() {
        return digest;
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    public AttributeTable getUnsignedAttributes() {
        return unsignedAttributes;
    }

    public void setUnsignedAttributes(AttributeTable unsignedAttributes) {
        this.unsignedAttributes = unsignedAttributes;
    }

    public List<String> getPolicyIdentifiers() {
        return policyIdentifiers;
    }

    public void setPolicyIdentifiers(List<String> policyIdentifiers) {
        this.policyIdentifiers = policyIdentifiers;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public X509Certificate[] getCertificate() {
        return certificate;
    }

    /**
     * Stores the array as given; nothing here checks the order the field note describes.
     */
    public void setCertificate(X509Certificate[] certificate) {
        this.certificate = certificate;
    }

    public boolean isCertificateVerified() {
        return certificateVerified;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public X509Certificate getTrustedCertificate() {
        return trustedCertificate;
    }

    public void setTrustedCertificate(X509Certificate trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public TimeStampInfo getTimeStampInfo() {
        return timeStampInfo;
    }

    public void setTimeStampInfo(TimeStampInfo timeStampInfo) {
        this.timeStampInfo = timeStampInfo;
    }

    public boolean isCertificateValidAtSigningTime() {
        return certificateValidAtSigningTime;
    }

    public void setCertificateValidAtSigningTime(boolean certificateValidAtSigningTime) {
        this.certificateValidAtSigningTime = certificateValidAtSigningTime;
    }

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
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
}
