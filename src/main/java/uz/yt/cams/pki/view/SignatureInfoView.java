package uz.yt.cams.pki.view;

/**
 * A signature: its algorithm (name or OID) and its value in hex.
 */
public class SignatureInfoView {

    private final String algorithm;
    private final String signature;

    public SignatureInfoView(String algorithm, String signature) {
        this.algorithm = algorithm;
        this.signature = signature;
    }
}
