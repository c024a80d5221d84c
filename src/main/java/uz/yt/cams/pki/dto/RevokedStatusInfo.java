package uz.yt.cams.pki.dto;

import java.util.Date;

/**
 * Revocation data of a certificate as an OCSP response reports it. The CRL reason stays null when
 * the response gives none.
 */
public class RevokedStatusInfo {

    private final Date revocationTime;
    private String crlReason;

    public RevokedStatusInfo(Date revocationTime) {
        this.revocationTime = revocationTime;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public String getCrlReason() {
        return crlReason;
    }

    public void setCrlReason(String crlReason) {
        this.crlReason = crlReason;
    }
}
