/*
 * The same digest under the name "OZDST-1106-2009-2-A", using the "D-A" S-box.
 */
package org.spongycastle.jcajce.provider.digest.yt;

public class OZDST1106DigestA
    extends OZDST1106Digest
{
    public OZDST1106DigestA()
    {
        super("OZDST-1106-2009-2-A", "D-A");
    }
}
