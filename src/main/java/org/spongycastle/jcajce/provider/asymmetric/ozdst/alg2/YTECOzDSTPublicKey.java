package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyRep;

import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.yt.OzDSTPublicKeyAlgParameters;
import org.spongycastle.asn1.yt.YTObjectIdentifiers;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jcajce.provider.asymmetric.util.KeyUtil;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.BigIntegers;

/**
 * Algorithm 2 public key: an EC key that spongycastle's EC code (ECDH among it) accepts, encoded
 * with the algorithm 2 OID, its parameter set and an OCTET STRING of X then Y, each 32 bytes
 * little-endian.
 */
public class YTECOzDSTPublicKey
    extends BCECPublicKey
{
    static final long serialVersionUID = 1L;

    YTECOzDSTPublicKey(ECPublicKeyParameters params, ECNamedCurveParameterSpec spec)
    {
        super(DefaultAlgParams.KEY_ALG_2, params, spec, BouncyCastleProvider.CONFIGURATION);
    }

    public byte[] getEncoded()
    {
        byte[] xy = Arrays.concatenate(littleEndian(getQ().getAffineXCoord().toBigInteger()), littleEndian(getQ().getAffineYCoord().toBigInteger()));

        try
        {
            return KeyUtil.getEncodedSubjectPublicKeyInfo(new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_key_1092_2009_alg_2, new OzDSTPublicKeyAlgParameters(YTObjectIdentifiers.uzdst_key_1092_2009_alg_2_param_A)),
                new DEROctetString(xy)));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    static byte[] littleEndian(BigInteger value)
    {
        return Arrays.reverse(BigIntegers.asUnsignedByteArray(32, value));
    }

    /**
     * Serialized as its encoding, which the algorithm 2 key factory reads back.
     */
    private Object writeReplace()
    {
        return new KeyRep(KeyRep.Type.PUBLIC, getAlgorithm(), getFormat(), getEncoded());
    }
}
