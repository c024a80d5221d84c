/*
 * Carries the six BigInteger values of an OzDST public key together with its p, q and r domain
 * values. The constructor stores them as given and the getters return them without checks.
 */
package org.spongycastle.jce.spec;

import java.math.BigInteger;
import java.security.spec.KeySpec;

public class OzDSTPublicKeySpec
    implements KeySpec
{
    private BigInteger y, z, dh_pow,p,q,r;

    public OzDSTPublicKeySpec(BigInteger y, BigInteger z, BigInteger dh_pow, BigInteger p, BigInteger q, BigInteger r )
    {
        this.y = y;
        this.z = z;
        this.dh_pow = dh_pow;
        this.p = p;
        this.q = q;
        this.r = r;
    }

    public BigInteger getY()
    {
        return y;
    }

    public BigInteger getZ()
    {
        return z;
    }

    /**
     * Returns the dh_pow field under the name getPOW.
     */
    public BigInteger getPOW()
    {
        return dh_pow;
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
