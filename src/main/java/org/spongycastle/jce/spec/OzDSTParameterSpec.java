/*
 * Holds an OzDST public-key parameter set for use as JCA algorithm parameters, either looked up
 * from a named set or supplied directly. The string constructor first treats its argument as a
 * dotted OID. If parsing it throws, it treats the argument as a name resolved through
 * OzDSTNamedParameters. The resolved p, q and r are copied into an OzDSTPublicKeyParameterSetSpec
 * and the OID string is kept. Equality and hashing depend only on that p, q, r set, not on the
 * OID.
 */
package org.spongycastle.jce.spec;

import java.security.spec.AlgorithmParameterSpec;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.yt.OzDSTNamedParameters;
import org.spongycastle.asn1.yt.OzDSTParamSetParameters;
import org.spongycastle.asn1.yt.OzDSTPublicKeyAlgParameters;
import org.spongycastle.jce.interfaces.OzDSTParams;

public class OzDSTParameterSpec implements AlgorithmParameterSpec, OzDSTParams
{
    private String keyParamSetOID;
    private OzDSTPublicKeyParameterSetSpec keyParameters;

    /**
     * Throws IllegalArgumentException when params is still null after both lookups, whether the
     * argument parsed as an OID or was tried as a name.
     */
    public OzDSTParameterSpec(String publicKeyParamSetOIDOrName)
    {
        OzDSTParamSetParameters params = null;

        try
        {
            params = OzDSTNamedParameters.getByOID(new ASN1ObjectIdentifier(publicKeyParamSetOIDOrName));
        }
        catch (IllegalArgumentException e)
        {
            ASN1ObjectIdentifier oid = OzDSTNamedParameters.getOID(publicKeyParamSetOIDOrName);

            if (oid != null)
            {
                // Replaces the name with its dotted form, so keyParamSetOID holds an OID string
                // whichever lookup succeeded.
                publicKeyParamSetOIDOrName = oid.getId();

                params = OzDSTNamedParameters.getByOID(oid);
            }
        }
        if (params == null)
        {
            throw new IllegalArgumentException("no key parameter set for passed in name/OID.");
        }

        this.keyParameters = new OzDSTPublicKeyParameterSetSpec(params.getP(), params.getQ(), params.getR());
        this.keyParamSetOID = publicKeyParamSetOIDOrName;
    }

    /**
     * Leaves keyParamSetOID null, so getPublicKeyParamSetOID returns null for specs built this
     * way.
     */
    public OzDSTParameterSpec(OzDSTPublicKeyParameterSetSpec publicKeyParameters)
    {
        this.keyParameters = publicKeyParameters;
    }

    public String getPublicKeyParamSetOID()
    {
        return keyParamSetOID;
    }

    public OzDSTPublicKeyParameterSetSpec getPublicKeyParameters()
    {
        return keyParameters;
    }

    public boolean equals(Object o)
    {
        if (o instanceof OzDSTParameterSpec)
        {
            OzDSTParameterSpec spec = (OzDSTParameterSpec)o;

            return keyParameters.equals(spec.keyParameters);
        }

        return false;
    }

    public int hashCode()
    {
        return keyParameters.hashCode();
    }

    /**
     * Goes through the string constructor with the parameter set's dotted OID, so an unknown OID
     * fails the same way.
     */
    public static OzDSTParameterSpec fromPublicKeyAlg(OzDSTPublicKeyAlgParameters params)
    {
        return new OzDSTParameterSpec(params.getPublicKeyParamSet().getId());
    }
}
