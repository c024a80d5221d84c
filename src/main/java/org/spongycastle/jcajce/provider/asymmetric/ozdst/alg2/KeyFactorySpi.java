/*
 * Decodes algorithm 2 keys: the algorithm parameters name a curve OID, spec resolves that OID
 * through ECOzDSTNamedCurves into a named-curve spec, and the key octets are read as little-endian
 * integers on that curve. Translation accepts only this package's key classes. domain turns a
 * named spec back into domain parameters, both for the point-based public key and for key pair
 * generation.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.yt.ECOzDSTNamedCurves;
import org.spongycastle.asn1.yt.OzDSTPublicKeyAlgParameters;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.util.BaseKeyFactorySpi;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.util.Arrays;

/**
 * Algorithm 2 keys from their X.509 and PKCS#8 encodings.
 */
public class KeyFactorySpi
    extends BaseKeyFactorySpi
{
    protected Key engineTranslateKey(
        Key key)
        throws InvalidKeyException
    {
        if (key instanceof YTECOzDSTPublicKey || key instanceof YTECOzDSTPrivateKey)
        {
            return key;
        }

        throw new InvalidKeyException("key type unknown");
    }

    public PrivateKey generatePrivate(PrivateKeyInfo keyInfo)
        throws IOException
    {
        byte[] d = ASN1OctetString.getInstance(keyInfo.parsePrivateKey()).getOctets();

        // The octets are little-endian, so they are reversed before the unsigned BigInteger is
        // built: octets 01 02 become 02 01, which gives d = 513.
        return new YTECOzDSTPrivateKey(new BigInteger(1, Arrays.reverse(d)), spec(keyInfo.getPrivateKeyAlgorithm()));
    }

    public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo)
        throws IOException
    {
        byte[] xy = ASN1OctetString.getInstance(keyInfo.parsePublicKey()).getOctets();
        ECNamedCurveParameterSpec spec = spec(keyInfo.getAlgorithm());
        // This check runs after spec, so an unknown curve is reported before a wrong length.
        if (xy.length != 64)
        {
            throw new IOException("public key is not 64 bytes");
        }

        // Bytes 0 to 31 hold X and bytes 32 to 63 hold Y, each little-endian; createPoint places
        // them on the named curve.
        return new YTECOzDSTPublicKey(new ECPublicKeyParameters(spec.getCurve().createPoint(
            new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(xy, 0, 32))),
            new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(xy, 32, 64)))), domain(spec)), spec);
    }

    /**
     * The named curve the key's algorithm parameters give.
     */
    static ECNamedCurveParameterSpec spec(AlgorithmIdentifier algorithm)
        throws IOException
    {
        // Parameters must be SEQUENCE { OID }; only the OZDST-1092-2009-2-A OID resolves, and
        // every other OID gives a null curve.
        ASN1ObjectIdentifier oid = new OzDSTPublicKeyAlgParameters(ASN1Sequence.getInstance(algorithm.getParameters())).getPublicKeyParamSet();
        ECDomainParameters curve = ECOzDSTNamedCurves.getByOID(oid);
        if (curve == null)
        {
            throw new IOException("unknown curve " + oid);
        }

        // getName cannot be null here, since getByOID is non-null only for the one OID that
        // getName knows.
        return new ECNamedCurveParameterSpec(ECOzDSTNamedCurves.getName(oid), curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }

    static ECDomainParameters domain(ECNamedCurveParameterSpec spec)
    {
        return new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
    }
}
