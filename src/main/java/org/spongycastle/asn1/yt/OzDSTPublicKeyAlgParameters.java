/*
 * Wraps one parameter-set OID, reading it from or writing it as a one-element DER sequence.
 */
package org.spongycastle.asn1.yt;

import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERSequence;

/**
 * Key algorithm parameters: SEQUENCE { publicKeyParamSet OBJECT IDENTIFIER }.
 */
public class OzDSTPublicKeyAlgParameters
    extends ASN1Object
{
    private ASN1ObjectIdentifier publicKeyParamSet;

    public OzDSTPublicKeyAlgParameters(ASN1ObjectIdentifier publicKeyParamSet)
    {
        this.publicKeyParamSet = publicKeyParamSet;
    }

    public OzDSTPublicKeyAlgParameters(ASN1Sequence seq)
    {
        // Only element 0 is read and extra elements are ignored; an empty sequence or a first
        // element that is not an OID makes this throw a runtime exception.
        this.publicKeyParamSet = (ASN1ObjectIdentifier)seq.getObjectAt(0);
    }

    public ASN1ObjectIdentifier getPublicKeyParamSet()
    {
        return publicKeyParamSet;
    }

    public ASN1Primitive toASN1Primitive()
    {
        return new DERSequence(publicKeyParamSet);
    }
}
