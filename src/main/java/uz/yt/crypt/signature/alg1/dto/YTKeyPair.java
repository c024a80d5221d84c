/*
 * Bundles the public and private halves of one key pair; as built by YTBaseKeyPairGenerator, both
 * halves hold the same YTParameters object. The pair is a plain mutable holder, and either half
 * can be replaced through its setter. toString prints a header line followed by each half's own
 * toString output.
 */
package uz.yt.crypt.signature.alg1.dto;

public class YTKeyPair {

    private YTPublicKeyParameters publicKeyParameters;

    private YTPrivateKeyParameters privateKeyParameters;

    public YTKeyPair() {
    }

    public YTKeyPair(
            YTPublicKeyParameters publicKeyParameters,
            YTPrivateKeyParameters privateKeyParameters) {
        this.publicKeyParameters = publicKeyParameters;
        this.privateKeyParameters = privateKeyParameters;
    }

    public YTPublicKeyParameters getPublicKeyParameters() {
        return publicKeyParameters;
    }

    public void setPublicKeyParameters(YTPublicKeyParameters publicKeyParameters) {
        this.publicKeyParameters = publicKeyParameters;
    }

    public YTPrivateKeyParameters getPrivateKeyParameters() {
        return privateKeyParameters;
    }

    public void setPrivateKeyParameters(YTPrivateKeyParameters privateKeyParameters) {
        this.privateKeyParameters = privateKeyParameters;
    }

    @Override
    public String toString() {
        String indentedPublicKey = "";
        String indentedPrivateKey = "";

        String[] lines = publicKeyParameters.toString().split("\n");
        for (String line : lines) {
            indentedPublicKey += "\t" + line + "\n";
        }

        lines = privateKeyParameters.toString().split("\n");
        for (String line : lines) {
            indentedPrivateKey += "\t" + line + "\n";
        }

        // Each half's toString output is appended after a newline and a single space; both halves
        // must be non-null, or the split calls above throw NullPointerException.
        return "YTKeyPair : \n" +
                "\tpublicKeyParameters : \n " + publicKeyParameters +
                "\n" +
                "\tprivateKeyParameters : \n " + privateKeyParameters;
    }
}
