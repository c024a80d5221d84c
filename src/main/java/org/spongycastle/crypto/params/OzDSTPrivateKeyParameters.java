/*
 * Private OzDST key holding four BigInteger components plus the domain parameters; the constructor
 * marks it private through the base class.
 */
package org.spongycastle.crypto.params;

import java.math.BigInteger;

public class OzDSTPrivateKeyParameters
    extends OzDSTKeyParameters
{
    private BigInteger x;
    private BigInteger u;
    private BigInteger g;
    private BigInteger dh_key;

    public OzDSTPrivateKeyParameters(
            BigInteger x,
            BigInteger u,
            BigInteger g,
            BigInteger key,
            OzDSTParameters params
    )
    {
        super(true, params);

        this.x = x;
        this.u = u;
        this.g = g;
        // The constructor argument key is stored as dh_key and read back through getKEY.
        // OzDSTSigner passes that value on as the fourth private component of the YT key.
        this.dh_key = key;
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

    public BigInteger getKEY()
    {
        return dh_key;
    }

}
