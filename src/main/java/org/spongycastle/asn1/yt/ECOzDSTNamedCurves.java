/*
 * Maps the single name OZDST-1092-2009-2-A and its object identifier to each other and to curve
 * domain parameters; every other input gives null.
 */
package org.spongycastle.asn1.yt;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.spongycastle.crypto.params.ECDomainParameters;

/**
 * Table of the OzDSt 1092 algorithm 2 curves. OZDST-1092-2009-2-A is the GOST R 34.10-2001
 * CryptoPro-A curve.
 */
public class ECOzDSTNamedCurves
{
    private static final String NAME_A = "OZDST-1092-2009-2-A";

    public static ECDomainParameters getByName(String name)
    {
        return NAME_A.equals(name) ? ECGOST3410NamedCurves.getByName("GostR3410-2001-CryptoPro-A") : null;
    }

    public static ECDomainParameters getByOID(ASN1ObjectIdentifier oid)
    {
        // An unknown OID makes getName return null, and NAME_A.equals(null) is false, so null
        // reaches the caller rather than an exception.
        return getByName(getName(oid));
    }

    public static ASN1ObjectIdentifier getOID(String name)
    {
        return NAME_A.equals(name) ? YTObjectIdentifiers.uzdst_key_1092_2009_alg_2_param_A : null;
    }

    public static String getName(ASN1ObjectIdentifier oid)
    {
        return YTObjectIdentifiers.uzdst_key_1092_2009_alg_2_param_A.equals(oid) ? NAME_A : null;
    }
}
