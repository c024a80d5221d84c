/*
 * Runs the timestamping and OCSP paths against two in-process HTTP servers started for each test:
 * an OCSP responder signing with the CA key, and a TSA whose certificate comes from the same CA,
 * both on ports chosen by the system. The responder reads the shared revoked map, so a test marks
 * a serial revoked just by putting it there, even after the server is up. Signers obtain tokens
 * through DefaultTimeStampTokenProvider, DocumentOnlineVerifier checks signature, timestamp and
 * OCSP status together, and some tests drive TimeStamper, TsaClient or the status provider
 * directly. Both servers are stopped after every test.
 */
package uz.yt.cams.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampTokenGenerator;
import org.spongycastle.util.io.Streams;

import com.sun.net.httpserver.HttpServer;

import stubs.OcspStandIn;
import stubs.TsaStandIn;
import uz.yt.cams.pki.client.TsaClient;
import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.dto.TimeStampInfo;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.DefaultCertificateStatusProvder;
import uz.yt.cams.pki.provider.DefaultRootCertificateProvider;
import uz.yt.cams.pki.provider.DefaultTimeStampTokenProvider;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

/**
 * Timestamps and OCSP against the stand-in TSA and OCSP responder, for alg2 keys.
 */
public class OnlineTest {

    private final TestPki pki;
    /**
     * Maps serial number to revocation time; the same map object is handed to the OCSP server, so
     * later puts change its answers.
     */
    private final Map<BigInteger, Date> revoked = new HashMap<>();
    private final HttpServer ocsp;
    private final HttpServer tsa;
    private final String ocspUrl;
    private final URL tsaUrl;
    private final TrustedCertificateProvider roots;

    /**
     * JUnit builds a new instance per test, so every test gets its own PKI and servers; the OCSP
     * server must start first because its URL goes into the TSA certificate.
     */
    public OnlineTest() throws Exception {
        pki = new TestPki(DefaultAlgParams.KEY_ALG_2);
        // Port 0 lets the system choose a free port, read back below; the responder signs with the
        // CA key and sends CA and root as its chain.
        ocsp = OcspStandIn.start(0, TestPki.PROVIDER, pki.caKey, new X509Certificate[]{pki.ca, pki.root}, revoked);
        ocspUrl = "http://127.0.0.1:" + ocsp.getAddress().getPort() + "/ocsp";
        // The TSA certificate carries the OCSP URL and a critical time-stamping extended key
        // usage, so its own status and purpose can be checked during verification.
        TestPki.Leaf tsaKey = pki.leaf("TSA", ocspUrl, KeyPurposeId.id_kp_timeStamping);
        tsa = TsaStandIn.start(0, TestPki.PROVIDER, tsaKey.key, tsaKey.chain);
        tsaUrl = new URL("http://127.0.0.1:" + tsa.getAddress().getPort() + "/");
        // Only this PKI's root is trusted, for the signer, TSA and OCSP response chains alike.
        roots = new DefaultRootCertificateProvider(new X509Certificate[]{pki.root});
    }

    @After
    public void stop() {
        // A zero delay stops each server at once; without this every test would leave a server
        // thread and port behind.
        tsa.stop(0);
        ocsp.stop(0);
    }

    /**
     * Requires the token signature, the message imprint against the signed data, and the TSA chain
     * all to check out.
     */
    static void assertTimeStampVerified(TimeStampInfo info) {
        assertTrue(info.isVerified());
        assertTrue(info.isDigestVerified());
        assertTrue(info.isCertificateVerified());
    }

    @Test
    public void signWithTimeStampAndCheckStatus() throws Exception {
        TestPki.Leaf good = pki.leaf("Good", ocspUrl, null);
        TestPki.Leaf bad = pki.leaf("Revoked", ocspUrl, null);
        // The revocation time is a minute ago, before either signature is made, so the revoked
        // signer's timestamp falls after it.
        revoked.put(bad.chain[0].getSerialNumber(), new Date(System.currentTimeMillis() - 60000));
        // Given roots, the provider has anchors to check each TSA response against.
        DefaultTimeStampTokenProvider tokens = new DefaultTimeStampTokenProvider(TestPki.PROVIDER, tsaUrl, roots);
        byte[] pkcs7 = new DocumentOnlineSigner(TestPki.PROVIDER, good.chain, good.key, tokens).getPkcs7WithTimeStamp(DocumentTest.DOC, true);
        // Adds the revoked signer to the same attached structure, with its own timestamp.
        pkcs7 = new DocumentOnlineSigner(TestPki.PROVIDER, bad.chain, bad.key, tokens).appendPkcs7AttachedWithTimeStamp(pkcs7);

        // The status provider uses the same roots to check OCSP responses.
        DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(TestPki.PROVIDER, roots, new DefaultCertificateStatusProvder(TestPki.PROVIDER, roots));
        Pkcs7Info info = verifier.verifyPkcs7WithTimeStampAttached(pkcs7);
        assertEquals(2, info.size());
        for (Pkcs7SignerInfo signer : info) {
            assertTrue(signer.isVerified());
            assertTimeStampVerified(signer.getTimeStampInfo());
            // The TSA's certificate is never marked revoked, so this holds for both signers.
            assertTrue(signer.getTimeStampInfo().isCertificateValidAtSigningTime());
            // Signers are identified by certificate serial; only the good leaf should be valid at
            // signing time and lack revocation info.
            boolean isGood = signer.getSignerId().getSerialNumber().equals(good.chain[0].getSerialNumber());
            assertEquals(isGood, signer.isCertificateValidAtSigningTime());
            assertEquals(isGood, signer.getRevokedStatusInfo() == null);
            // An OCSP response is kept for both signers, revoked or not.
            assertNotNull(signer.getOCSPResponse());
        }
    }

    @Test
    public void detachedAppendWithTimeStamp() throws Exception {
        TestPki.Leaf first = pki.leaf("First", ocspUrl, null);
        TestPki.Leaf second = pki.leaf("Second", ocspUrl, null);
        // Built without trusted roots, unlike the attached test; the TSA chain is still checked by
        // the verifier below against roots.
        DefaultTimeStampTokenProvider tokens = new DefaultTimeStampTokenProvider(TestPki.PROVIDER, tsaUrl);
        byte[] pkcs7 = new DocumentOnlineSigner(TestPki.PROVIDER, first.chain, first.key, tokens).getPkcs7WithTimeStamp(DocumentTest.DOC, false);
        // The argument order is document then PKCS#7, the reverse of
        // DocumentSigner.appendPkcs7Detached.
        pkcs7 = new DocumentOnlineSigner(TestPki.PROVIDER, second.chain, second.key, tokens).appendPkcs7DetachedWithTimeStamp(DocumentTest.DOC, pkcs7);
        Pkcs7Info info = new DocumentOnlineVerifier(TestPki.PROVIDER, roots, new DefaultCertificateStatusProvder(TestPki.PROVIDER, roots))
                .verifyPkcs7WithTimeStampDetached(pkcs7, DocumentTest.DOC);
        assertEquals(2, info.size());
        for (Pkcs7SignerInfo signer : info) {
            assertTrue(signer.isVerified());
            assertTimeStampVerified(signer.getTimeStampInfo());
            assertTrue(signer.isCertificateValidAtSigningTime());
        }
    }

    @Test
    public void timeStampRequestAndAttachedToken() throws Exception {
        // Runs the timestamp steps by hand: a request is built for the signer chosen by serial,
        // sent raw through post, parsed with TimeStampResponse, and the encoded token attached
        // back to that signer.
        TestPki.Leaf signer = pki.leaf("Signer", ocspUrl, null);
        byte[] pkcs7 = new DocumentSigner(TestPki.PROVIDER, signer.chain, signer.key).getPkcs7(DocumentTest.DOC, true);
        TimeStamper timeStamper = new TimeStamper(TestPki.PROVIDER);
        BigInteger serial = signer.chain[0].getSerialNumber();
        byte[] token = new TimeStampResponse(post(tsaUrl, timeStamper.getTimeStampRequest(pkcs7, serial))).getTimeStampToken().getEncoded();
        // The serial selects which signer info receives the token, so it must be the one the
        // request was built for.
        pkcs7 = timeStamper.attachTimeStampToken(pkcs7, serial, token);
        Pkcs7Info info = new DocumentOnlineVerifier(TestPki.PROVIDER, roots, new DefaultCertificateStatusProvder(TestPki.PROVIDER, roots))
                .verifyPkcs7WithTimeStampAttached(pkcs7);
        assertTimeStampVerified(info.get(0).getTimeStampInfo());
        assertTrue(info.get(0).isCertificateValidAtSigningTime());
    }

    @Test
    public void timeStampWithoutAuthorityName() throws Exception {
        // A separate TSA leaf, so the token is made here in the test without the TSA server.
        TestPki.Leaf tsaKey = pki.leaf("TSA", ocspUrl, KeyPurposeId.id_kp_timeStamping);
        // Builds a token generator directly, with a SHA-1 digest calculator for the signing
        // certificate reference and a fixed policy OID; no TSA name is ever set, so the token
        // carries none.
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(TestPki.PROVIDER)
                .build(DefaultAlgParams.getDefaultSignatureAlg(tsaKey.key.getAlgorithm()), tsaKey.key, tsaKey.chain[0]),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("2.5.29.32.0"));
        generator.addCertificates(new JcaCertStore(Arrays.asList(tsaKey.chain)));
        // The status provider is null, so no OCSP check is involved; DOC is both the input the
        // request hashes and the data the imprint is checked against.
        TimeStampInfo info = new DocumentOnlineVerifier(TestPki.PROVIDER, roots, null).verifyTimeStampToken(null,
                generator.generate(TsaClient.generateTimeStampRequestWithOzDST1106(TestPki.PROVIDER, DocumentTest.DOC), BigInteger.ONE, new Date()), DocumentTest.DOC);
        assertTimeStampVerified(info);
    }

    @Test
    public void revokedSignerWithoutTimeStamp() throws Exception {
        TestPki.Leaf signer = pki.leaf("Signer", ocspUrl, null);
        byte[] pkcs7 = new DocumentSigner(TestPki.PROVIDER, signer.chain, signer.key).getPkcs7(DocumentTest.DOC, true);
        revoked.put(signer.chain[0].getSerialNumber(), new Date()); // revoked after its signing-time attribute
        // Although the revocation time follows the signing-time attribute, the verifier is
        // expected to report revocation info and not valid at signing time when no timestamp is
        // present.
        Pkcs7SignerInfo info = new DocumentOnlineVerifier(TestPki.PROVIDER, roots, new DefaultCertificateStatusProvder(TestPki.PROVIDER, roots))
                .verifyPkcs7WithTimeStampAttached(pkcs7).get(0);
        assertNotNull(info.getRevokedStatusInfo());
        assertFalse(info.isCertificateValidAtSigningTime());
    }

    @Test
    public void ocspUrlByAccessMethod() throws Exception {
        // The leaf's OCSP access points at /status instead of /ocsp; check takes no URL, so it
        // must read the address from the certificate and the server must answer there too.
        TestPki.Leaf leaf = pki.leaf("Status", ocspUrl.replace("/ocsp", "/status"), null);
        CertificateIdInfo id = new CertificateIdInfo(pki.ca, leaf.chain[0]);
        // check stores the outcome on id rather than returning it.
        new DefaultCertificateStatusProvder(TestPki.PROVIDER, roots).check(id);
        assertTrue(id.isStatusValid());
    }

    @Test
    public void untrustedTsaAndResponderAreRejected() throws Exception {
        // Trusts only an unrelated root, so neither the TSA chain nor the OCSP responder's chain
        // can reach it.
        TrustedCertificateProvider strangers = new DefaultRootCertificateProvider(new X509Certificate[]{new TestPki(pki.keyAlg).root});
        ProviderException tsaError = assertThrows(ProviderException.class,
                () -> new DefaultTimeStampTokenProvider(TestPki.PROVIDER, tsaUrl, strangers).get(DocumentTest.DOC));
        // The token fetch fails on the certificate check, wrapped in ProviderException.
        assertTrue(tsaError.getCause() instanceof java.security.cert.CertificateException);
        BigInteger[] serials = {pki.ca.getSerialNumber()};
        JcaX509CertificateHolder issuer = new JcaX509CertificateHolder(pki.root);
        // Asks the responder directly about the CA, issued by the root, at the explicit URL; the
        // response is rejected with a SignatureException cause.
        ProviderException ocspError = assertThrows(ProviderException.class,
                () -> new DefaultCertificateStatusProvder(TestPki.PROVIDER, strangers).check(issuer, serials, ocspUrl));
        assertTrue(ocspError.getCause() instanceof java.security.SignatureException);
    }

    @Test
    public void signedOcspRequest() throws Exception {
        TestPki.Leaf requestor = pki.leaf("Requestor", null, null);
        // The CA serial is marked revoked at epoch time zero.
        revoked.put(pki.ca.getSerialNumber(), new Date(0));
        // The extra certificate and key are for signing the request; two serials go in one
        // request, and the first response, for the CA, must be a revoked status.
        assertTrue(new DefaultCertificateStatusProvder(TestPki.PROVIDER, roots, new JcaX509CertificateHolder(requestor.chain[0]), requestor.key)
                .check(new JcaX509CertificateHolder(pki.root), new BigInteger[]{pki.ca.getSerialNumber(), BigInteger.ONE}, ocspUrl)
                .getResponses()[0].getCertStatus() instanceof RevokedStatus);
    }

    /**
     * setDoOutput makes HttpURLConnection send the body as a POST, with no content type set; the
     * whole response body is returned, and getInputStream throws IOException on an error status,
     * which fails the calling test.
     */
    static byte[] post(URL url, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = connection.getInputStream()) {
            return Streams.readAll(in);
        }
    }
}
