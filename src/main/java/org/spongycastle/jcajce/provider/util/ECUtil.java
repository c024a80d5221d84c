/*
 * Resolves named elliptic curves by name or OID. Each method asks the X9.62 named-curve tables
 * first and uses the ECOzDSTNamedCurves tables only when the X9.62 lookup returns null, so a curve
 * listed in both resolves to its X9.62 entry.
 */
package org.spongycastle.jcajce.provider.util;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x9.X962NamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.asn1.yt.ECOzDSTNamedCurves;
import org.spongycastle.crypto.params.ECDomainParameters;

public class ECUtil {
    public static ASN1ObjectIdentifier getNamedCurveOid(String name) {
        ASN1ObjectIdentifier oid = X962NamedCurves.getOID(name);
        return oid == null ? ECOzDSTNamedCurves.getOID(name) : oid;
    }

    public static X9ECParameters getNamedCurveByOid(ASN1ObjectIdentifier oid) {
        X9ECParameters params = X962NamedCurves.getByOID(oid);
        if (params != null)
            return params;
        ECDomainParameters ozdst = ECOzDSTNamedCurves.getByOID(oid);
        // The OzDST domain parameters are copied into an X9ECParameters (curve, generator, order,
        // cofactor, seed), so callers get one type from either table; the result is null when
        // neither table knows the OID.
        return ozdst == null ? null : new X9ECParameters(ozdst.getCurve(), ozdst.getG(), ozdst.getN(), ozdst.getH(), ozdst.getSeed());
    }

    public static String getCurveName(ASN1ObjectIdentifier oid) {
        String name = X962NamedCurves.getName(oid);
        return name == null ? ECOzDSTNamedCurves.getName(oid) : name;
    }
}
