package uz.yt.cams.pki;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import org.spongycastle.jcajce.util.yt.DefaultAlgParams;

/**
 * Calculates digital signatures of byte arrays with a private key.
 */
public class MessageSigner {

    protected Provider provider;
    protected PrivateKey privateKey;

    /**
     * Creates {@link MessageSigner} with specified provider and private key.
     * @param provider sequrity provider.
     * @param privateKey private key that will be used while signing.
     */
    public MessageSigner(Provider provider, PrivateKey privateKey) {
        this.provider = provider;
        this.privateKey = privateKey;
    }

    /**
     * Calculates value of digital signature.
     * @param content array of bytes that will be signed.
     * @param messageDigest {@link MessageDigest} instance used to calculate message digest.
     * @return value of digital signature.
     * @throws NoSuchAlgorithmException will throw.
     * @throws InvalidKeyException will throw.
     * @throws SignatureException will throw.
     */
    public byte[] getSignature(byte[] content, MessageDigest messageDigest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        messageDigest.reset();
        messageDigest.update(content, 0, content.length);
        return this.getDigestSignature(messageDigest.digest());
    }

    /**
     * Calculates value of digital signature;
     * @param content array of bytes that will be signed.
     * @param alg digest algorithm.
     * @return value of digital signature.
     * @throws NoSuchAlgorithmException will throw.
     * @throws InvalidKeyException will throw.
     * @throws SignatureException will throw.
     */
    public byte[] getSignature(byte[] content, String alg) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        MessageDigest messageDigest = MessageDigest.getInstance(alg, this.provider);
        messageDigest.update(content, 0, content.length);
        return this.getDigestSignature(messageDigest.digest());
    }

    /**
     * Calculates value of digital signature;
     * @param digest message digest of data.
     * @return value of digital signature.
     * @throws NoSuchAlgorithmException will throw.
     * @throws InvalidKeyException will throw.
     * @throws SignatureException will throw.
     */
    public byte[] getDigestSignature(byte[] digest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature signer = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(this.privateKey.getAlgorithm()), this.provider);
        signer.initSign(this.privateKey);
        signer.update(digest);
        return signer.sign();
    }

}
