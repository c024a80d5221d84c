/*
 * Bundles a random source with OzDSTParameters for key generation. The strength passed to the base
 * class is the bit length of p minus one, so a 512-bit p gives 511.
 */
package org.spongycastle.crypto.params;

import java.security.SecureRandom;

import org.spongycastle.crypto.KeyGenerationParameters;

public class OzDSTKeyGenerationParameters
    extends KeyGenerationParameters
{
    private OzDSTParameters params;

    public OzDSTKeyGenerationParameters(
            SecureRandom random,
            OzDSTParameters params)
    {
        super(random, params.getP().bitLength() - 1);

        this.params = params;
    }

    public OzDSTParameters getParameters()
    {
        return this.params;
    }
}
