/*
 * The same digest under the name "OZDST-1106-2009-2-TEST", using the "D-Test" S-box.
 */
package org.spongycastle.jcajce.provider.digest.yt;

public class OZDST1106DigestTest extends OZDST1106Digest
{
    public OZDST1106DigestTest()
    {
        super("OZDST-1106-2009-2-TEST", "D-Test");
    }
}
