/*
 * Holds an algorithm 2 private scalar d on a named curve as a spongycastle EC private key and
 * overrides only how it is encoded. getEncoded writes a PKCS#8 PrivateKeyInfo with the algorithm 2
 * OID, parameter set A and d as 32 little-endian bytes. Java serialization replaces the object
 * with that encoding.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyRep;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.yt.OzDSTPublicKeyAlgParameters;
import org.spongycastle.asn1.yt.YTObjectIdentifiers;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECPrivateKeySpec;

/**
 * Algorithm 2 private key, encoded with the algorithm 2 OID, its parameter set and an OCTET STRING
 * of d, 32 bytes little-endian.
 */
public class YTECOzDSTPrivateKey
    extends BCECPrivateKey
{
    static final long serialVersionUID = 1L;

    YTECOzDSTPrivateKey(BigInteger d, ECNamedCurveParameterSpec spec)
    {
        super(DefaultAlgParams.KEY_ALG_2, new ECPrivateKeySpec(d, spec), BouncyCastleProvider.CONFIGURATION);
    }

    public byte[] getEncoded()
    {
        try
        {
            // For d = 1 the OCTET STRING holds the 32 bytes 01 00 … 00: the public key's
            // littleEndian pads d to 32 big-endian unsigned bytes and then reverses them.
            return new PrivateKeyInfo(
                new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_key_1092_2009_alg_2, new OzDSTPublicKeyAlgParameters(YTObjectIdentifiers.uzdst_key_1092_2009_alg_2_param_A)),
                new DEROctetString(YTECOzDSTPublicKey.littleEndian(getD()))).getEncoded(ASN1Encoding.DER);
        }
        catch (IOException e)
        {
            // Callers get null rather than an exception when DER encoding fails.
            return null;
        }
    }

    /**
     * Serialized as its encoding, which the algorithm 2 key factory reads back.
     */
    private Object writeReplace()
    {
        return new KeyRep(KeyRep.Type.PRIVATE, getAlgorithm(), getFormat(), getEncoded());
    }
}
