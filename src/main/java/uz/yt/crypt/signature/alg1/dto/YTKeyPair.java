package uz.yt.crypt.signature.alg1.dto;

/**
 * Holds the two halves from one generateKeyPair call; the generator gives both the same
 * YTParameters instance.
 */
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
        String tempStr1 = "";
        String tempStr2 = "";

        String[] splitString = publicKeyParameters.toString().split("\n");
        for (String ss : splitString) {
            tempStr1 += "\t" + ss + "\n";
        }

        splitString = privateKeyParameters.toString().split("\n");
        for (String ss : splitString) {
            tempStr2 += "\t" + ss + "\n";
        }

        return "YTKeyPair : \n" +
                "\tpublicKeyParameters : \n " + publicKeyParameters +
                "\n" +
                "\tprivateKeyParameters : \n " + privateKeyParameters;
    }
}
