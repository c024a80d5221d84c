/*
 * Carries the parsed fields of a timestamp: serial number, time, TSA name, TSA policy OID,
 * message-imprint digest and algorithms, and signer id. It also holds an overall verified flag, a
 * list of certificates and any exception met while processing. Fields are filled through setters.
 * The converter reads them and expects the serial, time, policy, algorithms, digest and signer id
 * to be set. The data fields are protected so that TimeStampInfo, which adds certificate-check and
 * revocation state, can reach them directly.
 */
package uz.yt.cams.pki.dto;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cms.SignerId;

public class TimeStampBasicInfo  {
    protected BigInteger serialNumber;
    protected Date time;
    protected String tsa;
    protected ASN1ObjectIdentifier tsaPolicy;
    protected byte[] messageImprintDigest;
    protected AlgorithmIdentifier hashAlgorithm;
    protected ASN1ObjectIdentifier messageImprintAlgOID;
    protected SignerId signerId;
    /**
     * The flag starts false, so an instance whose verification was never recorded reads as
     * unverified.
     */
    private boolean verified = false; // overall verified
    /**
     * The list is created once and never replaced. getCertificates returns this live list, so
     * additions made through it or through addCertificates land in the same list. The converter
     * does not read it.
     */
    private final List<X509Certificate> certificates = new ArrayList<>();
    private Exception exception;
    
    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public void addCertificates(X509Certificate certificate) {
        certificates.add(certificate);
    }

    public SignerId getSignerId() {
        return signerId;
    }

    public void setSignerId(SignerId signerId) {
        this.signerId = signerId;
    }

    public ASN1ObjectIdentifier getTsaPolicy() {
        return tsaPolicy;
    }

    public void setTsaPolicy(ASN1ObjectIdentifier tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getTsa() {
        return tsa;
    }

    public void setTsa(String tsa) {
        this.tsa = tsa;
    }

    public ASN1ObjectIdentifier getMessageImprintAlgOID() {
        return messageImprintAlgOID;
    }

    public void setMessageImprintAlgOID(ASN1ObjectIdentifier messageImprintAlgOID) {
        this.messageImprintAlgOID = messageImprintAlgOID;
    }

    public byte[] getMessageImprintDigest() {
        return messageImprintDigest;
    }

    public void setMessageImprintDigest(byte[] messageImprintDigest) {
        this.messageImprintDigest = messageImprintDigest;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * The exception is shown in views as its simple class name and message, so it records a
     * failure without interrupting how the other fields are filled.
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

}
