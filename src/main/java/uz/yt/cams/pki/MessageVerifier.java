package uz.yt.cams.pki;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.spongycastle.jcajce.util.yt.DefaultAlgParams;

/**
 * Verifies digital signature of byte array.
 */
public class MessageVerifier {

    protected Provider provider;

    /**
     * Creates  {@link MessageVerifier} instance.
     * @param provider security provider.
     */
    public MessageVerifier(Provider provider) {
        this.provider = provider;
    }

    /**
     * Verifies digital signature.
     * @param publicKey public key will be used for verivying value of digital signature.
     * @param signature bytes that containts value of digital signature .
     * @param content contents of signed data from wich signature will be calculated.
     * @param messageDigest instance of message digest object.
     * @return {@code true} if value of digital signature is verified, {@code false} otherwise.
     * @throws NoSuchAlgorithmException will throw.
     * @throws InvalidKeyException will throw.
     * @throws SignatureException will throw.
     */
    public boolean verifySignature(PublicKey publicKey, byte[] signature, byte[] content, MessageDigest messageDigest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        messageDigest.reset();
        messageDigest.update(content, 0, content.length);
        return this.verifyDigestSignature(publicKey, signature, messageDigest.digest());
    }

    /**
     *
     * @param publicKey public key will be used for verivying value of digital signature.
     * @param signature bytes that containts value of digital signature.
     * @param content contents of signed data from wich signature will be calculated.
     * @param alg algorithm of message digest.
     * @return {@code true} if value of digital signature is verified, {@code false} otherwise.
     * @throws NoSuchAlgorithmException will throw.
     * @throws InvalidKeyException will throw.
     * @throws SignatureException will throw.
     */
    public boolean verifySignature(PublicKey publicKey, byte[] signature, byte[] content, String alg) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        MessageDigest md = MessageDigest.getInstance(alg, this.provider);
        md.update(content, 0, content.length);
        return this.verifyDigestSignature(publicKey, signature, md.digest());
    }

    /**
     * Primitive operation to verify digital signature.
     * @param publicKey public key will be used for verivying value of digital signature.
     * @param signature bytes that containts value of digital signature.
     * @param digest Message digest that was signed.
     * @return {@code true} if value of digital signature is verified, {@code false} otherwise.
     * @throws NoSuchAlgorithmException will throw.
     * @throws InvalidKeyException will throw.
     * @throws SignatureException will throw.
     */
    public boolean verifyDigestSignature(PublicKey publicKey, byte[] signature, byte[] digest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sig = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(publicKey.getAlgorithm()), this.provider);
        sig.initVerify(publicKey);
        sig.update(digest);
        return sig.verify(signature);
    }

}
