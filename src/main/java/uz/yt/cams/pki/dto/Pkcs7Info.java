package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The signers of a PKCS#7 in the order they were verified, with the document (attached form only)
 * and every certificate the PKCS#7 carries.
 */
public class Pkcs7Info extends ArrayList<Pkcs7SignerInfo> {

    private byte[] document;
    private final List<X509Certificate> certificates = new ArrayList<>();

    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public void addCertificates(X509Certificate certificate) {
        certificates.add(certificate);
    }
}
