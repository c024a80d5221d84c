package uz.yt.cams.pki.view;

/**
 * A public key: its algorithm name and its encoding in Base64.
 */
public class PublicKeyInfoView {

    private final String algorithm;
    private final String publicKey;

    public PublicKeyInfoView(String algorithm, String publicKey) {
        this.algorithm = algorithm;
        this.publicKey = publicKey;
    }
}
