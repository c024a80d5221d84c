package org.spongycastle.asn1.yt;

import java.math.BigInteger;

/**
 * A named OzDSt 1092 algorithm 1 parameter set: p, q and the Montgomery radix r.
 */
public class OzDSTParamSetParameters
{
    private BigInteger p, q, r;

    public OzDSTParamSetParameters(BigInteger p, BigInteger q, BigInteger r)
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
}
