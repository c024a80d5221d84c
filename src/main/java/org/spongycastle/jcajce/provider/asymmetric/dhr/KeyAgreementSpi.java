/*
 * Two-party DH-R agreement: engineInit stores our private key, engineDoPhase checks that the
 * peer's public key shares our p and computes the shared value into result, and calcSecret turns
 * that value into fixed-length bytes. Calls must come in that order, and a fresh init clears any
 * earlier result.
 */
package org.spongycastle.jcajce.provider.asymmetric.dhr;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.spongycastle.jcajce.provider.asymmetric.util.BaseAgreementSpi;
import org.spongycastle.jce.interfaces.DHRPrivateKey;
import org.spongycastle.jce.interfaces.DHRPublicKey;
import org.spongycastle.jce.spec.DHRParameterSpec;
import org.spongycastle.util.BigIntegers;

import uz.yt.crypt.math.RMath;

/**
 * DH-R key agreement: the secret is the peer's POW raised to our KEY mod p, computed with RMath
 * under the parameters' R.
 */
public class KeyAgreementSpi
    extends BaseAgreementSpi
{
    /**
     * Set only by engineInit and null until then, which engineDoPhase checks before doing anything
     * else.
     */
    private DHRPrivateKey key;
    private BigInteger result;

    public KeyAgreementSpi()
    {
        super("DH-R", null);
    }

    protected void engineInit(
        Key key,
        SecureRandom random)
        throws InvalidKeyException
    {
        if (!(key instanceof DHRPrivateKey))
        {
            throw new InvalidKeyException("DH-R key agreement needs a DHRPrivateKey for initialisation");
        }

        this.key = (DHRPrivateKey)key;
        this.result = null;
    }

    protected void engineInit(
        Key key,
        AlgorithmParameterSpec params,
        SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // The parameter spec is not consulted, because the key carries its own DH-R parameters.
        engineInit(key, random);
    }

    protected Key engineDoPhase(
        Key key,
        boolean lastPhase)
        throws InvalidKeyException
    {
        if (this.key == null)
        {
            throw new IllegalStateException("DH-R not initialised.");
        }
        if (!lastPhase)
        {
            throw new IllegalStateException("DH-R can only be between two parties.");
        }
        if (!(key instanceof DHRPublicKey))
        {
            throw new InvalidKeyException("DH-R key agreement needs a DHRPublicKey for doPhase");
        }

        DHRParameterSpec params = this.key.getDHRParams();
        // Only p is compared between the two keys; the R used below comes from our own key's
        // parameters.
        if (!params.getP().equals(((DHRPublicKey)key).getDHRParams().getP()))
        {
            throw new InvalidKeyException("DH-R public key has wrong parameters.");
        }

        result = RMath.BigIntRModExp(((DHRPublicKey)key).getPOW(), this.key.getKEY(), params.getR(), params.getP());

        return null;
    }

    protected byte[] calcSecret()
    {
        // Left-pads to the byte length of p, so the secret has a fixed size: a 1024-bit p gives
        // (1024 + 7) / 8 = 128 bytes even when result has leading zero bytes.
        return BigIntegers.asUnsignedByteArray((key.getDHRParams().getP().bitLength() + 7) / 8, result);
    }
}
