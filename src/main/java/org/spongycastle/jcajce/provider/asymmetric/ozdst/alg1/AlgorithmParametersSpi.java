/*
 * Holds one OzDSTParameterSpec, set either directly from a spec or by parsing the DER SEQUENCE {
 * OID } through OzDSTPublicKeyAlgParameters, and writes it back in the same form from the spec's
 * OID. The spec must be set by an engineInit before encoding, toString or retrieval are used.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.yt.OzDSTPublicKeyAlgParameters;
import org.spongycastle.jce.spec.OzDSTParameterSpec;

/**
 * Algorithm 1 parameters: a named parameter set, DER encoded as SEQUENCE { OID }.
 */
public class AlgorithmParametersSpi
    extends java.security.AlgorithmParametersSpi
{
    private OzDSTParameterSpec currentSpec;

    protected void engineInit(
        AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof OzDSTParameterSpec))
        {
            throw new InvalidParameterSpecException("OzDSTParameterSpec required to initialise an OZDST algorithm parameters object");
        }

        this.currentSpec = (OzDSTParameterSpec)paramSpec;
    }

    protected void engineInit(
        byte[] params)
        throws IOException
    {
        try
        {
            // Any runtime failure on the way, such as bytes that are not a sequence, an empty
            // sequence or a first element that is not an OID, becomes the IOException below.
            currentSpec = OzDSTParameterSpec.fromPublicKeyAlg(new OzDSTPublicKeyAlgParameters(ASN1Sequence.getInstance(params)));
        }
        catch (RuntimeException e)
        {
            throw new IOException("Not a valid OZDST Parameter encoding.");
        }
    }

    protected void engineInit(
        byte[] params,
        String format)
        throws IOException
    {
        // The format name is ignored; only DER is understood.
        engineInit(params);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(
        Class paramSpec)
        throws InvalidParameterSpecException
    {
        // The same held spec object is returned for both accepted classes.
        if (paramSpec == OzDSTParameterSpec.class || paramSpec == AlgorithmParameterSpec.class)
        {
            return currentSpec;
        }

        throw new InvalidParameterSpecException("unknown parameter spec passed to OZDST parameters object.");
    }

    protected byte[] engineGetEncoded()
        throws IOException
    {
        // The spec's OID value is turned back into an ASN1ObjectIdentifier, so the output is the
        // SEQUENCE { OID } that engineInit(byte[]) reads.
        return new OzDSTPublicKeyAlgParameters(new ASN1ObjectIdentifier(currentSpec.getPublicKeyParamSetOID())).getEncoded(ASN1Encoding.DER);
    }

    protected byte[] engineGetEncoded(
        String format)
        throws IOException
    {
        return engineGetEncoded();
    }

    protected String engineToString()
    {
        return "OZDST Parameters " + currentSpec.getPublicKeyParamSetOID();
    }
}
