/*
 * Holds the three BigInteger domain values p, q and r, which OzDST key generation and signing use,
 * and compares instances by value.
 */
package org.spongycastle.crypto.params;

import java.math.BigInteger;

import org.spongycastle.crypto.CipherParameters;

public class OzDSTParameters
    implements CipherParameters
{
    private BigInteger p;
    private BigInteger q;
    private BigInteger r;

    public OzDSTParameters(
            BigInteger p,
            BigInteger q,
            BigInteger r)
    {
        this.p = p;
        this.q = q;
        this.r = r;
    }

    public BigInteger getP()
    {
        return this.p;
    }

    public BigInteger getQ()
    {
        return this.q;
    }

    public BigInteger getR()
    {
        return this.r;
    }

    @Override
    public int hashCode()
    {
        // XOR of the three field hashes keeps hashCode consistent with equals, since equal
        // parameters always have equal field hashes.
        return this.p.hashCode() ^ this.q.hashCode() ^ this.r.hashCode();
    }

    @Override
    public boolean equals(
        Object  obj)
    {
        // instanceof is false for null, so equals(null) returns false instead of throwing.
        if (!(obj instanceof OzDSTParameters))
        {
            return false;
        }

        OzDSTParameters pm = (OzDSTParameters)obj;

        return pm.getP().equals(this.p) && pm.getQ().equals(this.q) && pm.getR().equals(this.r);
    }
}
