/*
 * Pairs inner cipher parameters, such as a KeyParameter, with a GOST 28147 S-box. GOST28147Engine
 * unwraps both before it hands them to the library engine.
 */
package uz.yt.crypt.params;

public class ParametersWithSBox implements CipherParameters {
    private CipherParameters parameters;
    private byte[] sBox;

    public ParametersWithSBox(CipherParameters parameters, byte[] sBox) {
        this.parameters = parameters;
        this.sBox = sBox;
    }

    public CipherParameters getParameters() {
        return parameters;
    }

    public byte[] getSBox() {
        return sBox;
    }
}
