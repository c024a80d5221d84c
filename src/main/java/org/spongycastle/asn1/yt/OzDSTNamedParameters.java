package org.spongycastle.asn1.yt;

import java.math.BigInteger;
import java.util.Hashtable;

import org.spongycastle.asn1.ASN1ObjectIdentifier;

/**
 * Table of the OzDSt 1092 algorithm 1 parameter sets by name and OID.
 */
public class OzDSTNamedParameters
{
    static final Hashtable objIds = new Hashtable();
    static final Hashtable params = new Hashtable();

    /**
     * OZDST-1092-2009-1-A: q is a 256-bit prime, p a 1024-bit prime with q | p-1, r = 2^1024.
     * The numbers were generated once for this set.
     */
    static final OzDSTParamSetParameters setA = new OzDSTParamSetParameters(
        new BigInteger("b28e9ab198b22e89a5fb77e7fb014791bc5a6fc0ebd1680da3d5917e0499f9f25a34f4488566ffd10e917b24d2f7e4b8"
            + "6ad88b876c7ee520502a44f00bef140d0964a11f4c61b3a21e40cc9072e3f0b02e24195de5191183e21b0626069fb43453c2b4394d"
            + "cec145cec2c557ddde758f31b8c8a1fd68d706db2d4faf696e9deb", 16),
        new BigInteger("d42bcc918a1fab2168050d6f91015a687e3bd424b4589d74b221f0ed6dc7a891", 16),
        BigInteger.ONE.shiftLeft(1024));

    static
    {
        params.put(YTObjectIdentifiers.uzdst_key_1092_2009_alg_1_param_A, setA);
        objIds.put("OZDST-1092-2009-1-A", YTObjectIdentifiers.uzdst_key_1092_2009_alg_1_param_A);
    }

    public static OzDSTParamSetParameters getByOID(ASN1ObjectIdentifier oid)
    {
        return (OzDSTParamSetParameters)params.get(oid);
    }

    public static ASN1ObjectIdentifier getOID(String name)
    {
        return (ASN1ObjectIdentifier)objIds.get(name);
    }
}
