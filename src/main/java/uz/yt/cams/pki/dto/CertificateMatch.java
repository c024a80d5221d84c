/*
 * Pairs an X.500 name string with the date at which a matching certificate should be valid. The
 * converter renders it as a view with the date formatted. Both fields may be changed after
 * construction, and equality and hash code cover both, with nulls allowed.
 */
package uz.yt.cams.pki.dto;

import java.util.Date;
import java.util.Objects;

public class CertificateMatch {

    private String x500Name;
    private Date validAt;

    public CertificateMatch() {
    }

    public CertificateMatch(String x500Name, Date validAt) {
        this.x500Name = x500Name;
        this.validAt = validAt;
    }

    public String getX500Name() {
        return x500Name;
    }

    public void setX500Name(String x500Name) {
        this.x500Name = x500Name;
    }

    public Date getValidAt() {
        return validAt;
    }

    public void setValidAt(Date validAt) {
        this.validAt = validAt;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.x500Name);
        // Both fields feed the hash, so changing either one on an instance already stored in a
        // hash-based collection makes it unreachable there.
        hash = 41 * hash + Objects.hashCode(this.validAt);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertificateMatch other = (CertificateMatch) obj;
        if (!Objects.equals(this.x500Name, other.x500Name)) {
            return false;
        }
        if (!Objects.equals(this.validAt, other.validAt)) {
            return false;
        }
        return true;
    }
}
