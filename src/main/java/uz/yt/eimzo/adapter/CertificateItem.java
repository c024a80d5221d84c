/*
 * A plain bean for one row of the certificate list, filled through setters. All its fields are
 * strings, booleans or an int, which is what lets the whole item go into an Intent extra.
 */
package uz.yt.eimzo.adapter;

import java.io.Serializable;

/**
 * One spinner row. An item without a serial number is the placeholder prompt. It travels in Intent
 * extras, so it is serializable.
 */
public class CertificateItem implements Serializable {
    /**
     * A null serial number marks the placeholder row, so code that reads an item has to test it
     * before it relies on the other fields.
     */
    private String serialNumber;
    private String commonName;
    private String organization;
    private String tin;
    /**
     * 0 for a physical person, 1 for a legal entity.
     */
    private int entityType;
    /**
     * validity is a ready-made display string, and expired is a separate flag. Nothing here works
     * out one from the other, so whoever fills the item must keep them in step.
     */
    private String validity;
    private boolean expired;
    /**
     * keyType is free text. Nothing in this class limits its values.
     */
    private String keyType;
    private String path;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getTin() {
        return tin;
    }

    public void setTin(String tin) {
        this.tin = tin;
    }

    public int getEntityType() {
        return entityType;
    }

    /**
     * An item whose entity type is never set keeps the int default of 0, which the field comment
     * reads as a physical person.
     */
    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
