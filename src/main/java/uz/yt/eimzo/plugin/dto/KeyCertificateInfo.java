package uz.yt.eimzo.plugin.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * What the alias of a key tells about its certificate. The subject map is keyed by upper-cased
 * attribute names such as CN, O, UID and INN.
 */
public class KeyCertificateInfo implements Serializable {
    private KeyInfo keyInfo;
    private String serialNumber;
    private Date validFrom;
    private Date validTo;
    private Map<String, String> subjectInfo;

    public KeyCertificateInfo(KeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    /**
     * The map must be serializable, as the HashMap PfxPlugin sets is, because the info travels in a
     * Bundle.
     */
    public Map<String, String> getSubjectInfo() {
        return subjectInfo;
    }

    public void setSubjectInfo(Map<String, String> subjectInfo) {
        this.subjectInfo = subjectInfo;
    }
}
