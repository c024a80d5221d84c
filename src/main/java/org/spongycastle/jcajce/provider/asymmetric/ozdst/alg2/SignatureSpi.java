/*
 * Signs and verifies with algorithm 2: data is hashed by the OZDST-1106-2009-2-A digest, and the
 * hash goes to ECOzDSTSigner, which is initialised with the key for one direction at a time. Each
 * init resets the digest, so data must be supplied after initSign or initVerify and before sign or
 * verify.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg2;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.spongycastle.crypto.DSA;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.signers.ECOzDSTSigner;
import org.spongycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.spongycastle.jcajce.provider.digest.yt.OZDST1106DigestA;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.BigIntegers;

/**
 * OZDST-1106-2009-2-A digest signed by ECOzDSTSigner. Signature bytes: s then r, each 32 bytes
 * big-endian.
 */
public class SignatureSpi
    extends java.security.SignatureSpi
{
    private MessageDigest digest = new OZDST1106DigestA();
    private DSA signer = new ECOzDSTSigner();

    protected void engineInitVerify(
        PublicKey publicKey)
        throws InvalidKeyException
    {
        digest.reset();
        signer.init(false, ECUtil.generatePublicKeyParameter(publicKey));
    }

    protected void engineInitSign(
        PrivateKey privateKey,
        SecureRandom random)
        throws InvalidKeyException
    {
        digest.reset();
        // The given random is bound to the private key for the signer to draw from.
        signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(privateKey), random));
    }

    protected void engineInitSign(
        PrivateKey privateKey)
        throws InvalidKeyException
    {
        engineInitSign(privateKey, new SecureRandom());
    }

    protected void engineUpdate(
        byte b)
    {
        digest.update(b);
    }

    protected void engineUpdate(
        byte[] b,
        int off,
        int len)
    {
        digest.update(b, off, len);
    }

    protected byte[] engineSign()
        throws SignatureException
    {
        // digest() also resets the digest, so the next signature starts from empty data.
        BigInteger[] sig = signer.generateSignature(digest.digest());

        // Element 1 comes first and element 0 second, each left-padded to 32 bytes, giving 64
        // bytes in all.
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, sig[1]), BigIntegers.asUnsignedByteArray(32, sig[0]));
    }

    protected boolean engineVerify(
        byte[] sigBytes)
        throws SignatureException
    {
        // The hash is taken before the length check, so even a rejected signature consumes and
        // resets the data.
        byte[] hash = digest.digest();
        if (sigBytes.length != 64)
        {
            throw new SignatureException("error decoding signature bytes.");
        }

        // The halves are swapped back: bytes 32 to 63 become the first value and bytes 0 to 31 the
        // second, undoing the order written in engineSign.
        return signer.verifySignature(hash, new BigInteger(1, Arrays.copyOfRange(sigBytes, 32, 64)), new BigInteger(1, Arrays.copyOfRange(sigBytes, 0, 32)));
    }

    protected void engineSetParameter(
        AlgorithmParameterSpec params)
    {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    protected void engineSetParameter(
        String param,
        Object value)
    {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    protected Object engineGetParameter(
        String param)
    {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }
}
