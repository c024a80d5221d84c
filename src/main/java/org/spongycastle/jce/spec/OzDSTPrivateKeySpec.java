/*
 * Carries the seven BigInteger values of an OzDST private key, with the p, q and r domain values
 * stored as plain fields rather than in an OzDSTPublicKeyParameterSetSpec. The constructor stores
 * each argument as given and each getter returns its field, with no checks, so any of them may be
 * null.
 */
package org.spongycastle.jce.spec;

import java.math.BigInteger;
import java.security.spec.KeySpec;

public class OzDSTPrivateKeySpec
    implements KeySpec
{
    private BigInteger x,u,g,dh_key,p,q,r;

    public OzDSTPrivateKeySpec(BigInteger x, BigInteger u, BigInteger g, BigInteger dh_key, BigInteger p, BigInteger q, BigInteger r)
    {
        this.x = x;
        this.u = u;
        this.g = g;
        this.dh_key = dh_key;
        this.p = p;
        this.q = q;
        this.r = r;
    }

    public BigInteger getX()
    {
        return x;
    }

    public BigInteger getU()
    {
        return u;
    }

    public BigInteger getG()
    {
        return g;
    }

    /**
     * Returns the dh_key field; the accessor name differs from the field name.
     */
    public BigInteger getKEY()
    {
        return dh_key;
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
