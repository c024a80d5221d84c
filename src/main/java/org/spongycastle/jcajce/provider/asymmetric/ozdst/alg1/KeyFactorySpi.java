/*
 * Builds algorithm 1 key objects: OzDST key specs are turned into keys directly, other specs go to
 * the base class, and parsed PKCS#8 or X.509 structures are handed to the key classes' own
 * constructors.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jcajce.provider.asymmetric.util.BaseKeyFactorySpi;
import org.spongycastle.jce.spec.OzDSTPrivateKeySpec;
import org.spongycastle.jce.spec.OzDSTPublicKeySpec;

/**
 * Algorithm 1 keys from their encodings (X.509, PKCS#8) and from OzDST key specs.
 */
public class KeyFactorySpi
    extends BaseKeyFactorySpi
{
    protected PrivateKey engineGeneratePrivate(
        KeySpec keySpec)
        throws InvalidKeySpecException
    {
        if (keySpec instanceof OzDSTPrivateKeySpec)
        {
            return new YTOzDSTPrivateKey((OzDSTPrivateKeySpec)keySpec);
        }

        // For encoded key specs the base class parses the structure and comes back to
        // generatePrivate(PrivateKeyInfo) below.
        return super.engineGeneratePrivate(keySpec);
    }

    protected PublicKey engineGeneratePublic(
        KeySpec keySpec)
        throws InvalidKeySpecException
    {
        if (keySpec instanceof OzDSTPublicKeySpec)
        {
            return new YTOzDSTPublicKey((OzDSTPublicKeySpec)keySpec);
        }

        return super.engineGeneratePublic(keySpec);
    }

    protected Key engineTranslateKey(
        Key key)
        throws InvalidKeyException
    {
        // Only this package's own key classes are accepted, and they are returned unchanged; any
        // other key, even one of the same algorithm from elsewhere, is rejected.
        if (key instanceof YTOzDSTPublicKey || key instanceof YTOzDSTPrivateKey)
        {
            return key;
        }

        throw new InvalidKeyException("key type unknown");
    }

    public PrivateKey generatePrivate(PrivateKeyInfo keyInfo)
        throws IOException
    {
        // Decoding, and any IOException it raises, are left to the key constructor.
        return new YTOzDSTPrivateKey(keyInfo);
    }

    public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo)
        throws IOException
    {
        return new YTOzDSTPublicKey(keyInfo);
    }
}
