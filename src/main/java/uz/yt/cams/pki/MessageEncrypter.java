package uz.yt.cams.pki;

import uz.yt.crypt.engine.GOST28147Engine;
import uz.yt.crypt.params.KeyParameter;
import uz.yt.crypt.params.ParametersWithSBox;

/**
 * Encrypts byte array with GOST 28147 encryption algorithm using default S-box and PKCS#7 padding
 */
public class MessageEncrypter {

    private static final byte[] SBOX = uz.yt.crypt.engine.GOST28147Engine.getSBox("D-A");

    /**
     * Encrypt using GOST 28147 encryption algorithm using default S-box and PKCS#7 padding
     * @param content in data
     * @param sec gost 28147 encryption key
     * @return encrypted data
     */
    public byte[] gostEncryptPKCS7Padding(byte[] content, byte[] sec) {
        GOST28147Engine engine = new GOST28147Engine();
        int size = engine.getBlockSize();
        KeyParameter keySpec = new KeyParameter(sec);
        engine.init(true, new ParametersWithSBox(keySpec, SBOX));
        int padding = size - content.length % size;
        byte[] working = new byte[content.length + padding];
        System.arraycopy(content, 0, working, 0, content.length);

        for (int i = 0; i < padding; ++i) {
            working[content.length + i] = (byte) (i + 1);
        }

        byte[] result = new byte[working.length];

        for (int i = 0; i < working.length / size; i++) {
            engine.processBlock(working, i * size, result, i * size);
        }

        return result;
    }
}
