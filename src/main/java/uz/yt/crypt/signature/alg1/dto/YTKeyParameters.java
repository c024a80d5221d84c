/*
 * Base for the public and private key types: isPrivate records which kind a key is, and
 * OzDSt1092Signer.init compares it with the requested mode before it signs or verifies.
 */
package uz.yt.crypt.signature.alg1.dto;

public class YTKeyParameters {

    private boolean isPrivate;

    /**
     * Protected so that subclass toString methods can read the parameters directly.
     */
    protected YTParameters parameters;

    public YTKeyParameters(boolean isPrivate, YTParameters parameters) {
        this.isPrivate = isPrivate;
        this.parameters = parameters;
    }

    public boolean isIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public YTParameters getParameters() {
        return parameters;
    }

    public void setParameters(YTParameters parameters) {
        this.parameters = parameters;
    }
}
