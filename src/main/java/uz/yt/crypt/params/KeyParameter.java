/*
 * Holds a key as its own byte array, copied from the caller's slice at construction; the
 * one-argument constructor copies the whole array, and getKey returns the stored array itself.
 */
package uz.yt.crypt.params;

public class KeyParameter implements CipherParameters {
    private byte[] key;

    public KeyParameter(byte[] key) {
        this(key, 0, key.length);
    }

    public KeyParameter(byte[] key, int keyOff, int keyLen) {
        this.key = new byte[keyLen];
        System.arraycopy(key, keyOff, this.key, 0, keyLen);
    }

    public byte[] getKey() {
        return key;
    }
}
