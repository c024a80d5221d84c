/*
 * Common base for OzDST public and private keys. It records, through AsymmetricKeyParameter,
 * whether the key is private, and holds the shared domain parameters.
 */
package org.spongycastle.crypto.params;

public class OzDSTKeyParameters
    extends AsymmetricKeyParameter
{
    private OzDSTParameters params;

    public OzDSTKeyParameters(
        boolean       isPrivate,
        OzDSTParameters params)
    {
        super(isPrivate);

        this.params = params;
    }

    public OzDSTParameters getParameters()
    {
        return this.params;
    }
}
