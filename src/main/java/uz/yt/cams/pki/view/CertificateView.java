/*
 * Write-only holder for a certificate's display fields: it has setters and no getters. Whoever
 * builds the view sets the fields one by one, and nothing in this class reads them back.
 */
package uz.yt.cams.pki.view;

/**
 * View of an X.509 certificate. The serial number is lowercase hex, the dates are formatted.
 */
public class CertificateView {

    /**
     * Already formatted text; this class does not check that it is lowercase hex.
     */
    private String serialNumber;
    private String subjectName;
    private String validFrom;
    private String validTo;
    private String issuerName;
    private PublicKeyInfoView publicKey;
    private SignatureInfoView signature;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public void setPublicKey(PublicKeyInfoView publicKey) {
        this.publicKey = publicKey;
    }

    public void setSignature(SignatureInfoView signature) {
        this.signature = signature;
    }
}
