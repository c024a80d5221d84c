package uz.yt.crypt.digest.alg2;

import org.spongycastle.crypto.digests.GOST3411Digest;

/**
 * OzDSt 1106 hash: GOST R 34.11-94 under the given GOST 28147 S-box.
 */
public class OzDSt1106Digest extends GOST3411Digest {

    public OzDSt1106Digest(byte[] sBox) {
        super(sBox);
    }
}
