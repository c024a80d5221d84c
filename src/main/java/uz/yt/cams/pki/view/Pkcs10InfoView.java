/*
 * Setter-only holder for a certification request's subject, signature and public key views;
 * nothing here reads the fields back or checks them.
 */
package uz.yt.cams.pki.view;

/**
 * View of a PKCS#10 certification request.
 */
public class Pkcs10InfoView {

    private String subjectName;
    private SignatureInfoView signature;
    private PublicKeyInfoView publicKey;

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setSignature(SignatureInfoView signature) {
        this.signature = signature;
    }

    public void setPublicKey(PublicKeyInfoView publicKey) {
        this.publicKey = publicKey;
    }
}
