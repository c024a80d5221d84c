/*
 * Mutable holder for the display fields of a timestamp token. Every value is already a string
 * except the signer id view and the verified flag. It has only setters, so it is filled one field
 * at a time, and TimeStampInfoView extends it with certificate and status data.
 */
package uz.yt.cams.pki.view;

/**
 * View of {@link uz.yt.cams.pki.dto.TimeStampBasicInfo}. OIDs are dotted strings, the serial
 * number is lowercase hex, the imprint digest is hex and the time is formatted.
 */
public class TimeStampBasicInfoView {

    private String serialNumber;
    private String time;
    private String tsa;
    private String tsaPolicy;
    private String messageImprintDigest;
    private String hashAlgorithm;
    private String messageImprintAlgOID;
    private SignerIdView signerId;
    /**
     * Nothing ties verified to exception. A caller can set a message while verified keeps the
     * boolean default of false, so each one has to be set on its own.
     */
    private boolean verified;
    private String exception;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTsa(String tsa) {
        this.tsa = tsa;
    }

    public void setTsaPolicy(String tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }

    public void setMessageImprintDigest(String messageImprintDigest) {
        this.messageImprintDigest = messageImprintDigest;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setMessageImprintAlgOID(String messageImprintAlgOID) {
        this.messageImprintAlgOID = messageImprintAlgOID;
    }

    public void setSignerId(SignerIdView signerId) {
        this.signerId = signerId;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}
