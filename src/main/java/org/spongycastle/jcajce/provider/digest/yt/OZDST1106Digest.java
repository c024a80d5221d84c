/*
 * Adapts an OzDSt1106Digest to the JCA MessageDigest interface, and each engine method forwards to
 * the wrapped digest. The no-argument constructor uses the name "OZDST-1106-2009-2" and the "D-A"
 * S-box. The protected constructor lets subclasses choose both. engineDigest sizes its output
 * buffer from the wrapped digest, then finalizes into it.
 */
package org.spongycastle.jcajce.provider.digest.yt;

import java.security.MessageDigest;

import org.spongycastle.crypto.engines.GOST28147Engine;

import uz.yt.crypt.digest.alg2.OzDSt1106Digest;

public class OZDST1106Digest
    extends MessageDigest
{
    OzDSt1106Digest digest;

    protected OZDST1106Digest(String algorithm, String sBoxName)
    {
        super(algorithm);

        digest = new OzDSt1106Digest(GOST28147Engine.getSBox(sBoxName));
    }

    public OZDST1106Digest()
    {
        super("OZDST-1106-2009-2");

        digest = new OzDSt1106Digest(GOST28147Engine.getSBox("D-A"));
    }

    protected void engineUpdate(
            byte input)
    {
        digest.update(input);
    }

    protected void engineUpdate(
            byte[] input,
            int offset,
            int len)
    {
        digest.update(input, offset, len);
    }

    protected byte[] engineDigest()
    {
        byte[]  digestBytes = new byte[digest.getDigestSize()];

        digest.doFinal(digestBytes, 0);

        return digestBytes;
    }

    protected void engineReset()
    {
        digest.reset();
    }
}
