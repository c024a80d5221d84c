/*
 * Exercises signing and verification end to end with keys from TestPki, once per key algorithm.
 * Each test instance builds a fresh root, CA and "Signer" leaf, and a DocumentVerifier that trusts
 * only that root. Tests cover attached and detached PKCS#7 with tamper checks, raw digests and
 * signatures, an unrelated root, appending a second signer and rendering the result as JSON,
 * envelope encryption with corruption and wrong-key cases, and a JKS-backed trusted certificate
 * provider. The parameterized runner builds a new instance, and so a new PKI, for every test run,
 * so no test depends on another.
 */
package uz.yt.cams.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;

import com.google.gson.Gson;

import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.dto.EnvelopInfo;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.exception.DecryptionException;
import uz.yt.cams.pki.exception.EnvelopFormatException;
import uz.yt.cams.pki.provider.DefaultRootCertificateProvider;
import uz.yt.cams.pki.provider.JksTrustedCertificateProvider;

/**
 * Signing, verification, views, envelopes and trusted certificates, for alg2 and alg1 keys.
 */
@RunWith(Parameterized.class)
public class DocumentTest {

    /**
     * Package-visible so OnlineTest signs and verifies the same bytes.
     */
    static final byte[] DOC = "document to sign".getBytes();

    /**
     * The "{0}" name labels each run with its key algorithm string, so every test appears twice in
     * reports, once for KEY_ALG_2 and once for KEY_ALG_1.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> keyAlgs() {
        return Arrays.asList(new Object[][]{{DefaultAlgParams.KEY_ALG_2}, {DefaultAlgParams.KEY_ALG_1}});
    }

    /**
     * Gives each test its own temporary directory, removed after the test; only
     * jksTrustedCertificates uses it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TestPki pki;
    private final TestPki.Leaf signer;
    private final DocumentVerifier verifier;

    /**
     * Runs once per test method and algorithm, so root, CA and signer keys are regenerated each
     * time; the verifier's only root is pki.root, which the path built from signer.chain must
     * reach.
     */
    public DocumentTest(String keyAlg) throws Exception {
        pki = new TestPki(keyAlg);
        signer = pki.leaf("Signer", null, null);
        verifier = new DocumentVerifier(TestPki.PROVIDER, new DefaultRootCertificateProvider(new X509Certificate[]{pki.root}));
    }

    /**
     * Requires the signature and the certificate path both to check out, and the trust anchor
     * found to be this PKI's root, compared with X509Certificate.equals on the encoded form.
     */
    static void assertValid(Pkcs7SignerInfo info, TestPki pki) {
        assertTrue(info.isVerified());
        assertTrue(info.isCertificateVerified());
        assertEquals(pki.root, info.getTrustedCertificate());
        assertEquals(2, info.getCertificate().length); // the built path: signer and CA, under the root
    }

    @Test
    public void signAttachedAndDetached() throws Exception {
        DocumentSigner documentSigner = new DocumentSigner(TestPki.PROVIDER, signer.chain, signer.key);
        // getPkcs7's second argument encapsulates the content when true, as the app calls it
        Pkcs7Info attached = verifier.verifyPkcs7Attached(documentSigner.getPkcs7(DOC, true));
        assertArrayEquals(DOC, attached.getDocument());
        assertEquals(1, attached.size());
        Pkcs7SignerInfo info = attached.get(0);
        assertValid(info, pki);
        // The signing time must lie within 600000 ms, ten minutes, of the clock in either
        // direction, since abs is taken.
        assertTrue(Math.abs(info.getSigningTime().getTime() - System.currentTimeMillis()) < 600000);
        // The embedded digest is expected to be a DIGEST_ALG_2 digest for both key algorithms.
        assertArrayEquals(MessageDigest.getInstance(DefaultAlgParams.DIGEST_ALG_2, TestPki.PROVIDER).digest(DOC), info.getDigest());

        byte[] detached = documentSigner.getPkcs7(DOC, false);
        assertValid(verifier.verifyPkcs7Detached(detached, DOC).get(0), pki);
        // A changed document does not make verification throw; the signer info comes back with
        // isVerified false.
        assertFalse(verifier.verifyPkcs7Detached(detached, "changed document".getBytes()).get(0).isVerified());
    }

    @Test
    public void messageDigestAndSignature() throws Exception {
        // The digester's output must match a plain JCA digest made through the same provider;
        // verifyDigestSignature below checks against that precomputed digest, while
        // verifySignature hashes the message itself.
        byte[] digest = new MessageDigester(TestPki.PROVIDER).getDigest(DOC, DefaultAlgParams.DIGEST_ALG_2);
        assertArrayEquals(MessageDigest.getInstance(DefaultAlgParams.DIGEST_ALG_2, TestPki.PROVIDER).digest(DOC), digest);
        byte[] signature = new MessageSigner(TestPki.PROVIDER, signer.key).getSignature(DOC, DefaultAlgParams.DIGEST_ALG_2);
        MessageVerifier messageVerifier = new MessageVerifier(TestPki.PROVIDER);
        assertTrue(messageVerifier.verifyDigestSignature(signer.chain[0].getPublicKey(), signature, digest));
        assertFalse(messageVerifier.verifySignature(signer.chain[0].getPublicKey(), signature, "changed".getBytes(), DefaultAlgParams.DIGEST_ALG_2));
    }

    @Test
    public void unknownRootLeavesChainUnverified() throws Exception {
        // A second TestPki with the same algorithm generates its own root, so the signer's chain
        // leads to none of this verifier's anchors.
        DocumentVerifier stranger = new DocumentVerifier(TestPki.PROVIDER,
                new DefaultRootCertificateProvider(new X509Certificate[]{new TestPki(pki.keyAlg).root}));
        Pkcs7SignerInfo info = stranger.verifyPkcs7Attached(new DocumentSigner(TestPki.PROVIDER, signer.chain, signer.key).getPkcs7(DOC, true)).get(0);
        // The signature itself still verifies; only the path fails, and that failure is recorded
        // on the info as an exception rather than thrown.
        assertTrue(info.isVerified());
        assertFalse(info.isCertificateVerified());
        assertNotNull(info.getException());
    }

    @Test
    public void appendAndView() throws Exception {
        TestPki.Leaf second = pki.leaf("Second", null, null);
        DocumentSigner first = new DocumentSigner(TestPki.PROVIDER, signer.chain, signer.key);
        DocumentSigner other = new DocumentSigner(TestPki.PROVIDER, second.chain, second.key);
        // Appending to an attached structure takes only the existing PKCS#7, while the detached
        // form needs the document again to sign it.
        Pkcs7Info attached = verifier.verifyPkcs7Attached(other.appendPkcs7Attached(first.getPkcs7(DOC, true)));
        Pkcs7Info detached = verifier.verifyPkcs7Detached(other.appendPkcs7Detached(first.getPkcs7(DOC, false), DOC), DOC);
        for (Pkcs7Info info : new Pkcs7Info[]{attached, detached}) {
            assertEquals(2, info.size());
            // Both signers come from the same CA, so each path must end at the same root.
            assertValid(info.get(0), pki);
            assertValid(info.get(1), pki);
        }
        assertArrayEquals(DOC, attached.getDocument());

        // The check below expects each signer's serial number in lowercase hex without leading
        // zeros, as BigInteger.toString(16) gives; for example serial 255 appears as "ff".
        String view = new Gson().toJson(new ModelViewConverter(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).get(attached));
        for (X509Certificate certificate : new X509Certificate[]{signer.chain[0], second.chain[0]}) {
            // The view is the failure message, so a failing run shows the whole JSON.
            assertTrue(view, view.contains("\"serialNumber\":\"" + certificate.getSerialNumber().toString(16) + "\""));
        }
    }

    @Test
    public void envelopes() throws Exception {
        TestPki.Leaf recipient = pki.leaf("Recipient", null, null);
        byte[] data = "secret data, longer than one block".getBytes();
        // Encrypted by the signer for the recipient's certificate, so only recipient.key should
        // open it.
        byte[] envelope = new DocumentEncrypter(TestPki.PROVIDER, signer.chain[0], signer.key).createEnvelop(recipient.chain[0], data);
        DocumentDecrypter decrypter = new DocumentDecrypter(TestPki.PROVIDER, recipient.key);
        // Parsing and opening are separate steps: getEnvelopInfo reads the format without any key,
        // openEnvelop needs the recipient key.
        EnvelopInfo info = DocumentDecrypter.getEnvelopInfo(envelope);
        assertArrayEquals(data, decrypter.openEnvelop(info));

        // Works on a copy so the untouched info above stays usable for the wrong-key case.
        byte[] changed = envelope.clone();
        changed[changed.length - 33] ^= 1; // last ciphertext byte, before the 32-byte checksum
        assertThrows(DecryptionException.class, () -> decrypter.openEnvelop(DocumentDecrypter.getEnvelopInfo(changed)));
        TestPki.Leaf stranger = pki.leaf("Stranger", null, null);
        // A leaf from the same CA that is not the addressee gets DecryptionException on the
        // unchanged envelope.
        assertThrows(DecryptionException.class, () -> new DocumentDecrypter(TestPki.PROVIDER, stranger.key).openEnvelop(info));
        // changed still carries the ciphertext flip; flipping its first byte as well must now be
        // caught by parsing, before any decryption is tried.
        changed[0] ^= 1;
        assertThrows(EnvelopFormatException.class, () -> DocumentDecrypter.getEnvelopInfo(changed));
    }

    @Test
    public void jksTrustedCertificates() throws Exception {
        File file = folder.newFile();
        // The JKS load that follows requires init to have written a store at this path readable
        // with DEFAULT_PASSWORD; folder.newFile only creates an empty file.
        JksTrustedCertificateProvider.init(file.getPath());
        KeyStore jks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(file)) {
            jks.load(in, JksTrustedCertificateProvider.DEFAULT_PASSWORD);
        }
        // Adds root and CA as trusted-certificate entries and rewrites the file under the same
        // password the provider is opened with.
        jks.setCertificateEntry("root", pki.root);
        jks.setCertificateEntry("ca", pki.ca);
        try (FileOutputStream out = new FileOutputStream(file)) {
            jks.store(out, JksTrustedCertificateProvider.DEFAULT_PASSWORD);
        }
        JksTrustedCertificateProvider provider = new JksTrustedCertificateProvider(TestPki.PROVIDER, file.getPath(),
                JksTrustedCertificateProvider.DEFAULT_PASSWORD);
        // A null match returns every certificate, so exactly the two entries added; this also
        // expects init to have left no other certificate in the store.
        assertEquals(2, provider.get(null).length);
        // Matching the CA's subject DN at the current time yields only the CA, not the root.
        assertArrayEquals(new X509Certificate[]{pki.ca}, provider.get(new CertificateMatch(pki.ca.getSubjectDN().getName(), new Date())));
        // Every certificate here starts its validity a day before it was made, so none is valid at
        // epoch time zero and the result is empty even with no name given.
        assertEquals(0, provider.get(new CertificateMatch(null, new Date(0))).length);
    }
}
