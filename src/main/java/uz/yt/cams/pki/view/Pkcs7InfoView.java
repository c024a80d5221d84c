package uz.yt.cams.pki.view;

import java.util.ArrayList;
import java.util.List;

/**
 * View of {@link uz.yt.cams.pki.dto.Pkcs7Info}: the document in Base64 (attached form only) and
 * one view per signer.
 */
public class Pkcs7InfoView {

    private String documentBase64;
    private final List<Pkcs7SignerInfoView> signers = new ArrayList<>();

    public void setDocumentBase64(String documentBase64) {
        this.documentBase64 = documentBase64;
    }

    public void add(Pkcs7SignerInfoView signer) {
        signers.add(signer);
    }
}
