package uz.yt.cams.pki;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Calculates message digests of data.
 */
public class MessageDigester {

    protected Provider provider;

    /**
     * Create {@link MessageDigester} instance with specified provider.
     * @param provider sercurity provider.
     */
    public MessageDigester(Provider provider) {
        this.provider = provider;
    }

    /**
     *
     * @param content content of message to calculate message digest.
     * @param alg algorith of message digest.
     * @return calculated value of message digest.
     * @throws NoSuchAlgorithmException will throw if specified algorithm is not available.
     */
    public byte[] getDigest(byte[] content, String alg) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(alg, this.provider);
        messageDigest.update(content, 0, content.length);
        return messageDigest.digest();
    }

}
