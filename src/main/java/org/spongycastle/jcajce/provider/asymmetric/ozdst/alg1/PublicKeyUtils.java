/*
 * Holds the three integers of an algorithm 1 public key and converts them to and from bytes
 * through PrivateKeyUtils.KeyBody, so format checks, DER layout and error handling match the
 * private key body.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Body of an encoded algorithm 1 public key. Format 1 is SEQUENCE { pow, y, z } of INTEGERs.
 */
public class PublicKeyUtils
{
    private BigInteger pow, y, z;

    public PublicKeyUtils()
    {
    }

    public PublicKeyUtils(BigInteger pow, BigInteger y, BigInteger z)
    {
        this.pow = pow;
        this.y = y;
        this.z = z;
    }

    public byte[] toByteArray(int format)
    {
        try
        {
            return PrivateKeyUtils.KeyBody.encode(format, pow, y, z);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void fromByteArray(byte[] bytes, int format)
        throws IOException
    {
        // Exactly three values are required, in the same pow, y, z order that toByteArray writes.
        BigInteger[] values = PrivateKeyUtils.KeyBody.decode(bytes, format, 3);
        pow = values[0];
        y = values[1];
        z = values[2];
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
        return pow;
    }
}
