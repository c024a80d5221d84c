package uz.yt.crypt.digest;

/**
 * A hash function handed to a signer: returns the digest of the given bytes.
 */
public interface DigestInterface {

    byte[] getDigest(byte[] message);
}
