package uz.yt.crypt.engine;

import uz.yt.crypt.params.CipherParameters;
import uz.yt.crypt.params.KeyParameter;
import uz.yt.crypt.params.ParametersWithSBox;

/**
 * GOST 28147 block cipher taking this package's key and S-box parameters.
 */
public class GOST28147Engine extends org.spongycastle.crypto.engines.GOST28147Engine {

    /**
     * params must be a ParametersWithSBox holding a KeyParameter.
     */
    public void init(boolean forEncryption, CipherParameters params) {
        ParametersWithSBox withSBox = (ParametersWithSBox) params;
        super.init(forEncryption, new org.spongycastle.crypto.params.ParametersWithSBox(
                new org.spongycastle.crypto.params.KeyParameter(((KeyParameter) withSBox.getParameters()).getKey()),
                withSBox.getSBox()));
    }
}
