package uz.yt.cams.pki;

import java.security.UnrecoverableKeyException;

import uz.yt.crypt.engine.GOST28147Engine;
import uz.yt.crypt.params.KeyParameter;
import uz.yt.crypt.params.ParametersWithSBox;

/**
 * Uses to decrypt CMS Enveloped-Data with GOST 28147 Encryption Algorithm and default S-box.
 */
public class MessageDecrypter {
    private static final byte[] SBOX = uz.yt.crypt.engine.GOST28147Engine.getSBox("D-A");

    /**
     * Decrypt content of CMS Enveloped-Data using GOST 28147 encryption algorithm. Padding type is PKCS#7.
     * @param encData encrypted data
     * @param sec gost 28147 encryption key
     * @return decrypted data without padding
     * @throws UnrecoverableKeyException if data size, padding size or padding value is invalid
     */
    public byte[] gostDecryptPKCS7Padding(byte[] encData, byte[] sec) throws UnrecoverableKeyException {
        GOST28147Engine engine = new GOST28147Engine();
        int size = engine.getBlockSize();
        if (encData.length == 0 || encData.length % size != 0) {
            throw new UnrecoverableKeyException("invalid in data size");
        }
        KeyParameter key = new KeyParameter(sec);
        engine.init(false, new ParametersWithSBox(key, SBOX));
        byte[] outData = new byte[encData.length];
        for (int i = 0; i < encData.length / size; i++) {
            engine.processBlock(encData, i * size, outData, i * size);
        }
        int paddingSize = outData[outData.length - 1];
        if (paddingSize < 1 || paddingSize > size) {
            throw new UnrecoverableKeyException("invalid padding size");
        }
        byte[] result = new byte[outData.length - paddingSize];
        if (paddingSize == 1) {
            System.arraycopy(outData, 0, result, 0, result.length);
        } else {
            int last = outData.length;
            while (last > result.length + 1) {
                --last;
                if (outData[last] - 1 != outData[last - 1]) {
                    throw new UnrecoverableKeyException("invalid padding value");
                }
            }
            System.arraycopy(outData, 0, result, 0, result.length);
        }
        return result;
    }
}
