/*
 * Holds key entries and trusted-certificate entries in memory, keyed by alias, and saves or loads
 * them as one stream. engineStore and engineLoad share one layout: a magic number, a format
 * version, an entry count, the tagged entries, and finally a digest. That digest is seeded with
 * the password and a fixed string, then fed every byte that passes through a digest stream.
 * encryptKey and decryptKey wrap each key in an EncryptedPrivateKeyInfo laid out as salt, cipher
 * text and checksum. makeCipherKey derives the cipher key, and the two gost helpers encrypt block
 * by block with counting padding. Every password goes through charsToBytes before any hashing.
 */
package org.spongycastle.jcajce.provider.keystore.yt.v2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.yt.YTObjectIdentifiers;
import org.spongycastle.jcajce.provider.digest.yt.OZDST1106Digest;
import org.spongycastle.util.Arrays;

import uz.yt.crypt.engine.GOST28147Engine;
import uz.yt.crypt.params.KeyParameter;
import uz.yt.crypt.params.ParametersWithSBox;

/**
 * Password-protected key store ("YtKeyStore"). Private keys are encrypted with
 * GOST 28147 under a key derived from the password, and the stored contents are
 * authenticated with an OZDST 1106 digest over the password and the data.
 */
public class YTKeyStoreSpi
    extends KeyStoreSpi
{
    /**
     * Must be the first int of a stream, or engineLoad rejects it.
     */
    private static final int MAGIC = 0xfeedbeef;
    /**
     * Tags written before each alias; engineLoad fails on any other value.
     */
    private static final int PRIVATE_KEY = 1;
    private static final int TRUSTED_CERT = 2;
    /**
     * Both gost helpers use this S-box, so encryption and decryption always match.
     */
    private static final byte[] SBOX = GOST28147Engine.getSBox("D-A");
    /**
     * Total number of digest rounds in makeCipherKey.
     */
    private static final int ITERATION_COUNT = 1000;
    /**
     * Length in bytes of the salt at the front and the checksum at the back of the encrypted key
     * data.
     */
    private static final int BLOCK_SIZE = 32;

    /**
     * Insertion order of aliases, which engineStore writes out and engineSize counts. The setters
     * add an alias only when it is absent, so each alias appears once.
     */
    private final Vector aliases = new Vector();
    private final HashMap trustedCerts = new HashMap();
    private final HashMap privateKeys = new HashMap();
    /**
     * Alias to certificate chain for key entries; an empty array means the entry has no chain.
     */
    private final HashMap certChains = new HashMap();
    /**
     * Creation time per alias, set when the alias is first added and kept when the entry is
     * replaced.
     */
    private final HashMap dates = new HashMap();

    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // Only key entries yield a key; an alias holding a trusted certificate, or nothing, gives
        // null.
        if (!privateKeys.containsKey(alias)) {
            return null;
        }

        byte[] wrapedKey = (byte[])privateKeys.get(alias);
        byte[] pwdBytes = charsToBytes(password);
        // A wrong password shows up here as a checksum mismatch, raised as
        // UnrecoverableKeyException.
        byte[] encodedInfo = decryptKey(wrapedKey, pwdBytes);
        Certificate[] chain = engineGetCertificateChain(alias);
        // With a chain, the decrypted bytes are read as PKCS#8 by a KeyFactory for the algorithm
        // of the first certificate's public key.
        if (chain.length > 0) {
            try {
                KeyFactory keyFact = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm());
                return keyFact.generatePrivate(new PKCS8EncodedKeySpec(encodedInfo));
            } catch (InvalidKeySpecException e) {
                throw new UnrecoverableKeyException(e.getMessage());
            }
        }
        // Without a chain, the raw bytes become a SecretKeySpec whose algorithm name is the alias
        // itself.
        return new SecretKeySpec(encodedInfo, alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return (Certificate[])certChains.get(alias);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate[] chain = (Certificate[])certChains.get(alias);
        // A key entry's first certificate wins; otherwise the trusted certificate, or null when
        // neither exists.
        return chain != null && chain.length > 0 ? chain[0] : (Certificate)trustedCerts.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return (Date)dates.get(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException
    {
        // An alias holds either a key or a trusted certificate, never both.
        if (trustedCerts.containsKey(alias)) {
            throw new KeyStoreException("\"" + alias + " is a trusted certificate entry");
        }

        // Each call draws a fresh random salt, so storing the same key twice gives different
        // bytes.
        byte[] encodedInfo = encryptKey(key, charsToBytes(password));

        privateKeys.put(alias, encodedInfo);
        if (chain != null) {
            certChains.put(alias, chain);
        } else {
            // The empty chain marks the entry as chainless, which makes engineGetKey return a
            // SecretKeySpec.
            certChains.put(alias, new Certificate[]{});
        }

        // Replacing an existing key keeps its original creation date.
        if (!aliases.contains(alias)) {
            dates.put(alias, new Date());
            aliases.add(alias);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException
    {
        if (trustedCerts.containsKey(alias)) {
            throw new KeyStoreException("\"" + alias + "\" is a trusted certificate entry");
        }

        try {
            // Parsing only checks the encoding; the bytes are stored unchanged, and engineGetKey
            // later decrypts them using encryptKey's salt, cipher text and checksum layout.
            new EncryptedPrivateKeyInfo(key);
        } catch (IOException e) {
            throw new KeyStoreException("encoded key is not an EncryptedPrivateKeyInfo",e);
        }

        privateKeys.put(alias, key);

        if (chain != null) {
            certChains.put(alias, chain);
        } else {
            certChains.put(alias, new Certificate[]{});
        }

        if (!aliases.contains(alias)) {
            dates.put(alias, new Date());
            aliases.add(alias);
        }
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException
    {
        if (privateKeys.containsKey(alias)) {
            throw new KeyStoreException("\"" + alias + "\" is a private key entry");
        }

        if (cert != null) {
            trustedCerts.put(alias, cert);
        } else {
            throw new NullPointerException();
        }

        if (!aliases.contains(alias)) {
            dates.put(alias, new Date());
            aliases.add(alias);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        // Each collection is cleared on its own; an unknown alias leaves all of them unchanged.
        aliases.remove(alias);
        trustedCerts.remove(alias);
        privateKeys.remove(alias);
        certChains.remove(alias);
        dates.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return aliases.elements();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return aliases.contains(alias);
    }

    @Override
    public int engineSize() {
        return aliases.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return privateKeys.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return trustedCerts.containsKey(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Only trusted-certificate entries are searched, in HashMap order, and the first equal one
        // is returned; certificates inside key chains are never matched.
        Iterator iter = trustedCerts.keySet().iterator();

        while (iter.hasNext()) {
            String alias = (String)iter.next();

            if (cert.equals(trustedCerts.get(alias))) {
                return alias;
            }
        }

        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException
    {
        byte[] passwordBytes = charsToBytes(password);
        // Seeding with the password and a fixed string before any output makes the trailing digest
        // depend on the password as well as the content.
        MessageDigest digest = new OZDST1106Digest();

        digest.update(passwordBytes);
        digest.update("The IT Crowd".getBytes("UTF-8"));
        // Every byte written through dOut also updates digest, so the final value covers the whole
        // stream from the magic number on.
        DataOutputStream dOut = new DataOutputStream(
                new DigestOutputStream(stream, digest));
        dOut.writeInt(MAGIC);
        // format version
        dOut.writeInt(2);
        dOut.writeInt(aliases.size());
        Enumeration enm = aliases.elements();
        while (enm.hasMoreElements()) {
            String alias = (String)enm.nextElement();

            // Any alias not in trustedCerts is written as a key entry: length-prefixed key bytes,
            // then the chain length, then each certificate.
            if (trustedCerts.containsKey(alias)) {
                dOut.writeInt(TRUSTED_CERT);
                dOut.writeUTF(alias);
                dOut.writeLong(((Date)dates.get(alias)).getTime());
                writeCert(dOut, (Certificate)trustedCerts.get(alias));
            } else {
                dOut.writeInt(PRIVATE_KEY);
                dOut.writeUTF(alias);
                dOut.writeLong(((Date)dates.get(alias)).getTime());
                byte[] key = (byte[])privateKeys.get(alias);
                dOut.writeInt(key.length);
                dOut.write(key);
                Certificate[] chain = (Certificate[])certChains.get(alias);
                dOut.writeInt(chain.length);
                for (int i = 0; i != chain.length; i++) {
                    writeCert(dOut, chain[i]);
                }
            }
        }

        // The trailer, which engineLoad reads back as a fixed 32 bytes.
        dOut.write(digest.digest());
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
            CertificateException
    {
        // A null stream returns at once and leaves existing entries in place.
        if (stream == null) {
            return;
        }

        // a null password loads without the integrity check
        byte[] passwordBytes = charsToBytes(password == null ? new char[0] : password);

        MessageDigest digest = new OZDST1106Digest();

        digest.update(passwordBytes);
        digest.update("The IT Crowd".getBytes("UTF-8"));

        // Existing entries are dropped before reading, so only what the stream holds remains
        // afterward.
        aliases.clear();
        trustedCerts.clear();
        privateKeys.clear();
        certChains.clear();
        dates.clear();

        // Mirrors engineStore: each byte read updates digest, so the result equals the trailer
        // when password and data match.
        DataInputStream dIn = new DataInputStream(
                new DigestInputStream(stream, digest));

        if (dIn.readInt() != MAGIC) {
            throw new IOException("not a YtKeyStore");
        }

        // format version, not checked
        dIn.readInt();
        int cnt = dIn.readInt();
        aliases.ensureCapacity(cnt);

        if (cnt<0) {
            throw new IOException("negative entry count");
        }

        for (int i = 0; i != cnt; i++) {
            int tag = dIn.readInt();
            String alias = dIn.readUTF();
            // The alias and its date are recorded before the tag is checked.
            aliases.add(alias);
            dates.put(alias, new Date(dIn.readLong()));
            // Key bytes are kept encrypted; decryption waits until engineGetKey supplies a
            // password.
            if (tag == PRIVATE_KEY) {
                int len = dIn.readInt();
                byte[] k = new byte[len];
                dIn.readFully(k);
                privateKeys.put(alias, k);
                int chainLen = dIn.readInt();
                Certificate[] chain = new Certificate[chainLen];
                for (int j = 0; j != chainLen; j++) {
                    chain[j] = readCert(dIn);
                }
                certChains.put(alias, chain);
            } else if (tag == TRUSTED_CERT) {
                trustedCerts.put(alias, readCert(dIn));
            } else {
                throw new IOException("malformed key store");
            }
        }

        byte[] storedDigest = new byte[32];
        // Taking the digest before reading the trailer keeps those 32 bytes out of the
        // computation, since the DigestInputStream would otherwise hash them too.
        byte[] computedDigest = digest.digest();

        dIn.readFully(storedDigest);

        // With a null password the trailer is still consumed but never compared; the empty seed
        // only changes the computed value.
        if (password != null && !MessageDigest.isEqual(storedDigest, computedDigest)) {
            throw new IOException("signature not verified");
        }
    }

    /**
     * Reads the type name written by writeCert, then a length-prefixed encoding, and decodes it
     * with a CertificateFactory of that type.
     */
    private static Certificate readCert(DataInputStream dIn)
            throws IOException, CertificateException, NoSuchAlgorithmException {
        String cType = dIn.readUTF();
        byte[] cEnc = new byte[dIn.readInt()];
        dIn.readFully(cEnc);
        CertificateFactory cFact = CertificateFactory.getInstance(cType);
        return cFact.generateCertificate(new ByteArrayInputStream(cEnc));
    }

    /**
     * Per-certificate layout is a UTF type name, an int length, then the encoded bytes.
     */
    private static void writeCert(DataOutputStream dOut, Certificate cert)
            throws IOException, CertificateException {
        dOut.writeUTF(cert.getType());
        byte[] cEnc = cert.getEncoded();
        dOut.writeInt(cEnc.length);
        dOut.write(cEnc);
    }

    /**
     * Splits the encrypted data into the first 32 bytes of salt, the middle cipher text and the
     * last 32 bytes of checksum; for example, 96 bytes leave 32 of cipher text. It then decrypts
     * and compares a fresh digest of password plus plain text. Any failure, including short input
     * or bad padding, surfaces as UnrecoverableKeyException.
     */
    private static byte[] decryptKey(byte[] wrapped_key, byte[] pwdBytes)
            throws UnrecoverableKeyException {
        try {
            EncryptedPrivateKeyInfo encrInfo = new EncryptedPrivateKeyInfo(wrapped_key);
            byte[] pkcs8key = encrInfo.getEncryptedData();
            byte[] salt = new byte[BLOCK_SIZE];
            System.arraycopy(pkcs8key, 0, salt, 0, salt.length);
            byte[] crcHash = new byte[BLOCK_SIZE];
            System.arraycopy(pkcs8key, pkcs8key.length-crcHash.length, crcHash, 0, crcHash.length);
            byte[] in = new byte[pkcs8key.length-salt.length-crcHash.length];
            System.arraycopy(pkcs8key, salt.length, in, 0, in.length);

            // One digest object serves both key derivation and the checksum; makeCipherKey resets
            // it first, and the checksum step resets it again.
            MessageDigest digest = new OZDST1106Digest();
            byte[] cipherKey = makeCipherKey(digest, pwdBytes, salt);
            in = gostDecryptPKCS7Padding(in, cipherKey);

            digest.reset();
            digest.update(pwdBytes);
            digest.update(in);
            byte[] calcHash = digest.digest();
            if (!MessageDigest.isEqual(crcHash, calcHash)) {
                throw new UnrecoverableKeyException("checksum mismatch");
            }

            return in;
        } catch (Exception e) {
            throw new UnrecoverableKeyException(e.getMessage());
        }
    }

    /**
     * Builds the layout decryptKey expects: a random 32-byte salt, the encrypted getEncoded()
     * bytes, then a digest of password plus plain bytes. All of it is wrapped in an
     * EncryptedPrivateKeyInfo under the YT_YTKS2 identifier.
     */
    private static byte[] encryptKey(Key key, byte[] pwdBytes)
            throws KeyStoreException {
        try {
            MessageDigest digest = new OZDST1106Digest();
            byte[] in = key.getEncoded();
            byte[] salt = new byte[BLOCK_SIZE];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(salt);

            byte[] chiperKey = makeCipherKey(digest, pwdBytes, salt);
            byte[] out = gostEncryptPKCS7Padding(in, chiperKey);

            digest.reset();
            digest.update(pwdBytes);
            digest.update(in);
            byte[] crcHash = digest.digest();

            byte[] encrData = new byte[salt.length+out.length+crcHash.length];
            System.arraycopy(salt, 0, encrData, 0, salt.length);
            System.arraycopy(out, 0, encrData, salt.length, out.length);
            System.arraycopy(crcHash, 0, encrData, salt.length+out.length, crcHash.length);

            EncryptedPrivateKeyInfo encrInfo = new EncryptedPrivateKeyInfo(
                    YTObjectIdentifiers.YT_YTKS2_ENCRYPTED_PRIVATE_KEY.getId(), encrData);

            return encrInfo.getEncoded();
        } catch (Exception e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    /**
     * Round one hashes password then salt; each later round hashes password, salt and the previous
     * result, making 1000 digests in all. The key is the last output, so its length is the digest
     * size.
     */
    private static byte[] makeCipherKey(MessageDigest digest, byte[] pwdBytes, byte[] salt) {
        digest.reset();
        digest.update(pwdBytes);
        digest.update(salt);
        byte[] cipherKey = digest.digest();
        for (int i=1; i<ITERATION_COUNT; i++) {
            digest.reset();
            digest.update(pwdBytes);
            digest.update(salt);
            digest.update(cipherKey);
            cipherKey = digest.digest();
        }
        return cipherKey;
    }

    protected static byte[] gostEncryptPKCS7Padding(byte[] in, byte[] cipher_key) {
        GOST28147Engine cipher = new GOST28147Engine();
        int blockSize = cipher.getBlockSize();
        KeyParameter key = new KeyParameter(cipher_key);
        cipher.init(true, new ParametersWithSBox(key, SBOX));

        // pad ranges from 1 to blockSize and is never 0, so input that is already whole blocks
        // gains a full extra block. With 8-byte blocks, a 13-byte input gets pad 3 and bytes 1, 2,
        // 3, making 16.
        int pad = blockSize - in.length%blockSize;
        byte[] block = new byte[in.length + pad];
        System.arraycopy(in, 0, block, 0, in.length);
        for (int i=0; i<pad; i++) {
            // Padding bytes count up from 1 and end with the pad length, which is the shape the
            // decrypt side checks.
            block[in.length + i] = (byte)(i+1);
        }

        byte[] out = new byte[block.length];
        // Each block is encrypted on its own, with no chaining between blocks.
        for (int i=0; i<block.length/blockSize; i++) {
            cipher.processBlock(block, i*blockSize, out, i*blockSize);
        }
        return out;
    }

    protected static byte[] gostDecryptPKCS7Padding(byte[] in, byte[] cipher_key) throws UnrecoverableKeyException {
        GOST28147Engine cipher = new GOST28147Engine();
        int blockSize = cipher.getBlockSize();

        // Only whole blocks can be decrypted.
        if (in.length%blockSize != 0) {
            throw new UnrecoverableKeyException("invalid in data size");
        }

        KeyParameter key = new KeyParameter(cipher_key);
        cipher.init(false, new ParametersWithSBox(key, SBOX));

        byte[] block = new byte[in.length];
        for (int i=0; i<in.length/blockSize; i++) {
            cipher.processBlock(in, i*blockSize, block, i*blockSize);
        }

        // The last plain byte gives the pad length; the range check rejects negative values and
        // values above blockSize.
        int pad = block[block.length-1];
        if (pad<0 || pad>blockSize) {
            throw new UnrecoverableKeyException("invalid padding size");
        }

        byte[] out = new byte[block.length-pad];
        // A single padding byte needs no sequence check.
        if (pad == 1) {
            System.arraycopy(block, 0, out, 0, out.length);
        } else {
            // padding bytes run 1, 2, ..., pad
            for (int i=block.length; i>out.length+1; i--) {
                // Walking back from the end, each byte must be one less than the byte after it.
                // For pad 3 in 16 bytes, i runs 16 then 15, checking that bytes 13 to 15 hold 1,
                // 2, 3.
                if (block[i-1]-1!=block[i-2]) {
                    throw new UnrecoverableKeyException("invalid padding value");
                }
            }
            System.arraycopy(block, 0, out, 0, out.length);
        }
        return out;
    }

    /**
     * Two bytes per char, high byte first, with no character encoding applied; "ab" gives 00 61 00
     * 62.
     */
    private static byte[] charsToBytes(char[] password) {
        byte[] out = new byte[password.length*2];

        for (int i=0, j=0; i<password.length; i++) {
            out[j++] = (byte)(password[i] >>> 8);
            out[j++] = (byte)(password[i]);
        }

        return out;
    }
}
