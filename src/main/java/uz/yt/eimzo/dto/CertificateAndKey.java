package uz.yt.eimzo.dto;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain, the signer's certificate first. It travels in Intent
 * extras, so both must be serializable.
 */
public class CertificateAndKey implements Serializable {
    private PrivateKey privateKey;
    private X509Certificate[] certificateChain;

    public CertificateAndKey(PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
