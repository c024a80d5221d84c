/*
 * Groups the p, q and r domain values with value-based equality, so two specs built from equal
 * numbers compare equal and hash alike. OzDSTParameterSpec delegates its own equals and hashCode
 * here.
 */
package org.spongycastle.jce.spec;

import java.math.BigInteger;

public class OzDSTPublicKeyParameterSetSpec
{
    private BigInteger p, q, r;
    /**
     * The OzDST main domain parameters
     */
    public OzDSTPublicKeyParameterSetSpec(BigInteger p, BigInteger q, BigInteger r)
    {
        this.p = p;
        this.q = q;
        this.r = r;
    }

    public BigInteger getP()
    {
        return p;
    }

    public BigInteger getQ()
    {
        return q;
    }

    public BigInteger getR()
    {
        return r;
    }

    /**
     * All three fields must be non-null, since each is dereferenced; they are compared in the
     * order r, p, q.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof OzDSTPublicKeyParameterSetSpec)
        {
            OzDSTPublicKeyParameterSetSpec spec = (OzDSTPublicKeyParameterSetSpec)o;

            return this.r.equals(spec.r) && this.p.equals(spec.p) && this.q.equals(spec.q);
        }

        return false;
    }

    /**
     * XOR of the three hashes, consistent with equals because equal fields give equal hashes.
     */
    @Override
    public int hashCode()
    {
        return r.hashCode() ^ p.hashCode() ^ q.hashCode();
    }
}
