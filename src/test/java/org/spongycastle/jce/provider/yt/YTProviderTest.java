/*
 * Tests the YT algorithms that YTProvider.configure adds to one shared Bouncy Castle provider
 * instance. They cover certificate parsing and verification, signing with both key algorithms, key
 * encodings and specs, digests looked up by name and OID, key agreement, the YTKS-2 keystore,
 * curve lookup and algorithm parameters. Every JCA lookup passes PROVIDER explicitly, so nothing
 * depends on a provider being registered globally. Each test generates its own keys, so the tests
 * do not depend on running in any order.
 */
package org.spongycastle.jce.provider.yt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.crypto.KeyAgreement;

import org.junit.Test;
import org.spongycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.asn1.yt.YTObjectIdentifiers;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1.YTOzDSTPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1.YTOzDSTPublicKey;
import org.spongycastle.jcajce.provider.util.ECUtil;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.OzDSTParameterSpec;
import org.spongycastle.jce.spec.OzDSTPrivateKeySpec;
import org.spongycastle.jce.spec.OzDSTPublicKeySpec;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.util.encoders.Hex;

import uz.yt.eimzo.App;

public class YTProviderTest {

    /**
     * One provider instance is shared by every test. The static block below configures it once,
     * when the class loads, before any test runs.
     */
    static final Provider PROVIDER = new BouncyCastleProvider();
    /**
     * Index 0 is algorithm 1 and index 1 is algorithm 2. keyAgreements and keyStoreYtks2 rely on
     * this order to pair keys with algorithms, and 1 - i picks the other algorithm.
     */
    static final String[] KEY_ALGS = {DefaultAlgParams.KEY_ALG_1, DefaultAlgParams.KEY_ALG_2};

    static {
        // The cast holds because PROVIDER is created as a BouncyCastleProvider just above.
        // configure must run before any test looks up a YT algorithm.
        YTProvider.configure((BouncyCastleProvider) PROVIDER);
    }

    /**
     * Builds a one-day certificate (86400000 ms is 24 hours) named CN=test, with serial number 1
     * and itself as issuer. It is signed with the default signature algorithm of the key's own
     * algorithm, so either key algorithm can be used.
     */
    static X509Certificate selfSigned(KeyPair pair) throws Exception {
        String sigAlg = DefaultAlgParams.getDefaultSignatureAlg(pair.getPublic().getAlgorithm());
        X500Name name = new X500Name("CN=test");
        return new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder(sigAlg).setProvider(PROVIDER).build(pair.getPrivate())));
    }

    @Test
    public void embeddedCertificateThroughCertificateFactory() throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509", PROVIDER);
        // Hex.decode returns a new array, so flipping a byte below changes only this copy and
        // leaves App's constant as it was.
        byte[] encoded = Hex.decode(App.VERIFY_CERTIFICATE);
        X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
        assertEquals(DefaultAlgParams.KEY_ALG_2, certificate.getPublicKey().getAlgorithm());
        assertEquals("OZDST-1106-2009-2-AwithOZDST-1092-2009-2", certificate.getSigAlgName());
        // This passes only if the embedded certificate's signature checks against its own public
        // key.
        certificate.verify(certificate.getPublicKey());
        // Flipping the lowest bit of byte 200 still leaves bytes that generateCertificate accepts.
        // The failure must therefore come from verify, and it has to be a SignatureException, not
        // a normal return.
        encoded[200] ^= 1;
        X509Certificate changed = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
        try {
            changed.verify(certificate.getPublicKey());
            fail("changed certificate verified");
        } catch (java.security.SignatureException expected) {
        }
    }

    @Test
    public void signaturesAndKeyEncodings() throws Exception {
        // Runs once for each key algorithm, with two independent key pairs from the same
        // generator.
        for (String keyAlg : KEY_ALGS) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlg, PROVIDER);
            KeyPair first = generator.generateKeyPair();
            KeyPair second = generator.generateKeyPair();
            Signature signature = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(keyAlg), PROVIDER);
            // One Signature object is used throughout. initSign and initVerify reset its state, so
            // the same instance signs and then makes three checks for each message.
            for (String message : new String[]{"one", "two"}) {
                signature.initSign(first.getPrivate());
                signature.update(message.getBytes());
                byte[] sig = signature.sign();
                // For each message there are three checks: the matching public key with the same
                // text verifies, the other pair's public key rejects, and adding ! to the text
                // rejects.
                signature.initVerify(first.getPublic());
                signature.update(message.getBytes());
                assertTrue(keyAlg, signature.verify(sig));
                signature.initVerify(second.getPublic());
                signature.update(message.getBytes());
                assertFalse(signature.verify(sig));
                signature.initVerify(first.getPublic());
                signature.update((message + "!").getBytes());
                assertFalse(signature.verify(sig));
            }
            KeyFactory factory = KeyFactory.getInstance(keyAlg, PROVIDER);
            // Round trip through the standard encodings. Decoding the X.509 and PKCS#8 bytes must
            // give keys equal to the originals, which needs equals to compare key values, not
            // object identity.
            assertEquals(first.getPublic(), factory.generatePublic(new X509EncodedKeySpec(first.getPublic().getEncoded())));
            assertEquals(first.getPrivate(), factory.generatePrivate(new PKCS8EncodedKeySpec(first.getPrivate().getEncoded())));
            // Java serialization of the private key must also give back an equal key.
            ByteArrayOutputStream serialized = new ByteArrayOutputStream();
            new ObjectOutputStream(serialized).writeObject(first.getPrivate());
            assertEquals(first.getPrivate(), new ObjectInputStream(new ByteArrayInputStream(serialized.toByteArray())).readObject());
        }
    }

    @Test
    public void alg1KeySpecs() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance(DefaultAlgParams.KEY_ALG_1, PROVIDER).generateKeyPair();
        YTOzDSTPublicKey pub = (YTOzDSTPublicKey) pair.getPublic();
        YTOzDSTPrivateKey priv = (YTOzDSTPrivateKey) pair.getPrivate();
        // The three domain values are read from the public key's parameters and passed in this
        // order to both specs, so the rebuilt keys share the original domain.
        BigInteger p = pub.getDHRParams().getP(), q = pub.getDHRParams().getG(), r = pub.getDHRParams().getR();
        KeyFactory factory = KeyFactory.getInstance(DefaultAlgParams.KEY_ALG_1, PROVIDER);
        PublicKey pubFromSpec = factory.generatePublic(new OzDSTPublicKeySpec(pub.getY(), pub.getZ(), pub.getPOW(), p, q, r));
        // The private spec takes four values from the private key plus the same three domain
        // values.
        PrivateKey privFromSpec = factory.generatePrivate(new OzDSTPrivateKeySpec(priv.getX(), priv.getU(), priv.getG(), priv.getKEY(), p, q, r));
        assertEquals(pub, pubFromSpec);
        assertEquals(priv, privFromSpec);
        assertNotNull(pubFromSpec.getEncoded());
        assertNotNull(privFromSpec.getEncoded());
        // toString must not contain any of the four private values written in hex.
        for (BigInteger secret : new BigInteger[]{priv.getX(), priv.getU(), priv.getG(), priv.getKEY()}) {
            assertFalse(priv.toString().contains(secret.toString(16)));
        }
    }

    @Test
    public void digestsByNameAndOid() throws Exception {
        // The TEST and A parameter sets must give different digests of abc, and changing one
        // letter of the text must change the digest. The A digest is 32 bytes long.
        byte[] a = digest("OZDST-1106-2009-2-A", "abc"), test = digest("OZDST-1106-2009-2-TEST", "abc");
        assertEquals(32, a.length);
        assertNotEquals(Hex.toHexString(a), Hex.toHexString(test));
        assertNotEquals(Hex.toHexString(a), Hex.toHexString(digest("OZDST-1106-2009-2-A", "abd")));
        // The bare algorithm name and the generic algorithm OID both resolve to parameter set A,
        // so they must match a. The TEST OID must match test.
        assertArrayEquals(a, digest("OZDST-1106-2009-2", "abc"));
        assertArrayEquals(a, digest(YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A.getId(), "abc"));
        assertArrayEquals(test, digest(YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_test.getId(), "abc"));
        assertArrayEquals(a, digest(YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2.getId(), "abc"));
    }

    /**
     * text.getBytes uses the platform default charset. For ASCII inputs such as abc, the bytes are
     * the same whatever that charset is.
     */
    static byte[] digest(String name, String text) throws Exception {
        return MessageDigest.getInstance(name, PROVIDER).digest(text.getBytes());
    }

    @Test
    public void keyAgreements() throws Exception {
        // pairs[i] holds two key pairs of KEY_ALGS[i]. The first loop fills it and checks
        // agreement within one algorithm, and the second loop mixes the two algorithms.
        KeyPair[][] pairs = new KeyPair[2][2];
        for (int i = 0; i != 2; i++) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGS[i], PROVIDER);
            pairs[i] = new KeyPair[]{generator.generateKeyPair(), generator.generateKeyPair()};
            String agreement = DefaultAlgParams.getDefaultKeyExchangeAlg(KEY_ALGS[i]);
            // Agreement must be symmetric: the first private key with the second public key gives
            // the same secret as the reverse. Agreeing with one's own public key must give a
            // different secret.
            byte[] one = agree(agreement, pairs[i][0].getPrivate(), pairs[i][1]);
            assertArrayEquals(one, agree(agreement, pairs[i][1].getPrivate(), pairs[i][0]));
            assertNotEquals(Hex.toHexString(one), Hex.toHexString(agree(agreement, pairs[i][0].getPrivate(), pairs[i][0])));
        }
        for (int i = 0; i != 2; i++) {
            try {
                // Pairing a private key of one algorithm with a public key of the other must be
                // rejected with InvalidKeyException. Any other outcome fails the test.
                agree(DefaultAlgParams.getDefaultKeyExchangeAlg(KEY_ALGS[i]), pairs[i][0].getPrivate(), pairs[1 - i][0]);
                fail("other algorithm accepted");
            } catch (InvalidKeyException expected) {
            }
        }
    }

    /**
     * Runs a single-phase agreement: init with the private key, one final doPhase with the peer's
     * public key, then the raw shared secret is returned.
     */
    static byte[] agree(String name, PrivateKey key, KeyPair peer) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance(name, PROVIDER);
        agreement.init(key);
        agreement.doPhase(peer.getPublic(), true);
        return agreement.generateSecret();
    }

    @Test
    public void keyStoreYtks2() throws Exception {
        // Bytes stored under the default keystore type are loaded back as YTKS-2 below, so the
        // test expects the two to be the same format.
        KeyStore store = KeyStore.getInstance(DefaultAlgParams.getDefaultKeystoreType(), PROVIDER);
        // load(null, null) creates an empty store, and a KeyStore must be loaded before any entry
        // can be set.
        store.load(null, null);
        KeyPair[] pairs = new KeyPair[2];
        for (int i = 0; i != 2; i++) {
            pairs[i] = KeyPairGenerator.getInstance(KEY_ALGS[i], PROVIDER).generateKeyPair();
            // Each key entry is protected by keypass, which is separate from the store password
            // storepass used when storing.
            store.setKeyEntry("key" + i, pairs[i].getPrivate(), "keypass".toCharArray(), new Certificate[]{selfSigned(pairs[i])});
        }
        Certificate trusted = store.getCertificateChain("key0")[0];
        // The trusted entry reuses the certificate of key0. That gives three entries in all, two
        // keys and one certificate, which the size check below expects.
        store.setCertificateEntry("trusted", trusted);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, "storepass".toCharArray());
        byte[] bytes = out.toByteArray();

        KeyStore loaded = KeyStore.getInstance("YTKS-2", PROVIDER);
        loaded.load(new ByteArrayInputStream(bytes), "storepass".toCharArray());
        assertEquals(3, loaded.size());
        for (int i = 0; i != 2; i++) {
            assertEquals(pairs[i].getPrivate(), loaded.getKey("key" + i, "keypass".toCharArray()));
            assertArrayEquals(store.getCertificateChain("key" + i), loaded.getCertificateChain("key" + i));
        }
        assertEquals(trusted, loaded.getCertificate("trusted"));
        try {
            // A wrong key password must raise UnrecoverableKeyException, while a wrong store
            // password must make load fail with IOException.
            loaded.getKey("key1", "wrong".toCharArray());
            fail("wrong key password accepted");
        } catch (UnrecoverableKeyException expected) {
        }
        assertLoadFails(bytes, "wrong");
        // A one-bit change at byte 18 must make loading fail even with the correct password.
        bytes[18] ^= 1;
        assertLoadFails(bytes, "storepass");
    }

    /**
     * Any exception other than IOException is not caught here, so it reaches JUnit and the test
     * fails with an error.
     */
    static void assertLoadFails(byte[] bytes, String password) throws Exception {
        try {
            KeyStore.getInstance("YTKS-2", PROVIDER).load(new ByteArrayInputStream(bytes), password.toCharArray());
            fail("store loaded");
        } catch (IOException expected) {
        }
    }

    @Test
    public void keyStoreYtks2Contract() throws Exception {
        KeyStore store = KeyStore.getInstance("YTKS-2", PROVIDER);
        store.load(null, null);
        KeyPair pair = KeyPairGenerator.getInstance(KEY_ALGS[1], PROVIDER).generateKeyPair();
        Certificate certificate = selfSigned(pair);
        store.setKeyEntry("key", pair.getPrivate(), "keypass".toCharArray(), new Certificate[]{certificate});
        // getCertificate on a key entry must return the first certificate of its chain.
        assertEquals(certificate, store.getCertificate("key"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, "storepass".toCharArray());
        KeyStore loaded = KeyStore.getInstance("YTKS-2", PROVIDER);
        // a stream that hands out a few bytes per read, and a null password (no integrity check)
        loaded.load(new ByteArrayInputStream(out.toByteArray()) {
            // Each read is capped at 7 bytes, so the loader has to keep reading until it has all
            // it needs and cannot expect one read to fill its buffer.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 7));
            }
        }, null);
        assertEquals(pair.getPrivate(), loaded.getKey("key", "keypass".toCharArray()));
        // Once the key entry is deleted the alias is free, so a certificate entry under the same
        // name must be set without an exception.
        loaded.deleteEntry("key");
        assertFalse(loaded.isKeyEntry("key"));
        loaded.setCertificateEntry("key", certificate);
    }

    @Test
    public void alg2CurveByOid() {
        // The curve for parameter set A of algorithm 2 is looked up by its OID. It must have the
        // same base point as the library's named GOST R 34.10-2001 curve fetched by name here.
        X9ECParameters params = ECUtil.getNamedCurveByOid(YTObjectIdentifiers.uzdst_key_1092_2009_alg_2_param_A);
        assertEquals(ECGOST3410NamedCurves.getByName("GostR3410-2001-CryptoPro-A").getG(), params.getG());
    }

    @Test
    public void alg1Parameters() throws Exception {
        // The parameter generator returns the fixed set KEY_PARAM_1_A rather than new values, as
        // the equality check and the 1024-bit p confirm.
        AlgorithmParameters generated = AlgorithmParameterGenerator.getInstance(DefaultAlgParams.KEY_ALG_1, PROVIDER).generateParameters();
        OzDSTParameterSpec spec = generated.getParameterSpec(OzDSTParameterSpec.class);
        assertEquals(new OzDSTParameterSpec(DefaultAlgParams.KEY_PARAM_1_A), spec);
        assertEquals(1024, spec.getPublicKeyParameters().getP().bitLength());
        // The encoding is compared with a fixed hex string. Feeding the same bytes to a new
        // AlgorithmParameters must then give back an equal spec.
        assertEquals("300c060a2a865c030f0101010101", Hex.toHexString(generated.getEncoded()));
        AlgorithmParameters decoded = AlgorithmParameters.getInstance(DefaultAlgParams.KEY_ALG_1, PROVIDER);
        decoded.init(generated.getEncoded());
        assertEquals(spec, decoded.getParameterSpec(OzDSTParameterSpec.class));
    }

    @Test
    public void certificatesFromContentSigner() throws Exception {
        // For each key algorithm, a new self-signed certificate must verify with its own key,
        // report the default signature algorithm name and return a public key equal to the
        // generated one.
        for (String keyAlg : KEY_ALGS) {
            KeyPair pair = KeyPairGenerator.getInstance(keyAlg, PROVIDER).generateKeyPair();
            X509Certificate certificate = selfSigned(pair);
            certificate.verify(pair.getPublic());
            assertEquals(DefaultAlgParams.getDefaultSignatureAlg(keyAlg), certificate.getSigAlgName());
            assertEquals(pair.getPublic(), certificate.getPublicKey());
        }
    }
}
