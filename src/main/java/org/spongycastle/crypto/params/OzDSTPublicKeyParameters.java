/*
 * Public OzDST key holding three BigInteger components plus the domain parameters; the base class
 * marks it non-private.
 */
package org.spongycastle.crypto.params;

import java.math.BigInteger;

public class OzDSTPublicKeyParameters
    extends OzDSTKeyParameters
{
    private BigInteger y;
    private BigInteger z;
    private BigInteger dh_pow;

    public OzDSTPublicKeyParameters(
            BigInteger y,
            BigInteger z,
            BigInteger pow,
            OzDSTParameters params
    )
    {
        super(false, params);

        this.y = y;
        this.z = z;
        // The pow argument is stored as dh_pow and returned by getPOW. OzDSTSigner forwards it as
        // the third value of the YT public key.
        this.dh_pow = pow;
    }

    public BigInteger getY()
    {
        return y;
    }

    public BigInteger getZ()
    {
        return z;
    }

    public BigInteger getPOW()
    {
        return dh_pow;
    }

}
