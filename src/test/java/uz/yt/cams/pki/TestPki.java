/*
 * Builds a small certificate hierarchy through the configured provider: the constructor makes a
 * self-signed root and a CA signed by the root key, and leaf issues end-entity certificates signed
 * by the CA key. Every certificate comes from certificate, which sets a random serial, a validity
 * backdated a day and running a year, critical basic constraints and key usage, and optional OCSP
 * access and extended key usage. The static PROVIDER is passed explicitly to key generation,
 * signing and certificate conversion.
 */
package uz.yt.cams.pki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.provider.yt.YTProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test keys and certificates made through the configured provider: a root, a CA under it, and
 * leaves under the CA whose chains run leaf, CA, root. Serial numbers are random.
 */
public class TestPki {

    /**
     * One provider instance shared by all tests; the static block configures it with YTProvider
     * during class initialization, before any test can use it.
     */
    public static final Provider PROVIDER = new BouncyCastleProvider();

    static {
        YTProvider.configure((BouncyCastleProvider) PROVIDER);
    }

    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    /**
     * Source of serial numbers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String keyAlg;
    public final X509Certificate root;
    public final X509Certificate ca;
    /**
     * Kept so the OCSP responder in OnlineTest can sign with the CA key.
     */
    public final PrivateKey caKey;

    /**
     * A key with its certificate chain.
     */
    public static class Leaf {
        /**
         * Belongs to chain[0], the leaf certificate, which is followed by CA and root.
         */
        public final PrivateKey key;
        public final X509Certificate[] chain;

        Leaf(PrivateKey key, X509Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    public TestPki(String keyAlg) throws Exception {
        this.keyAlg = keyAlg;
        // The root private key stays local to the constructor, so after construction only the CA
        // can issue certificates.
        KeyPair rootKeys = keyPair(keyAlg);
        root = certificate("CN=Root " + keyAlg, rootKeys.getPublic(), null, rootKeys.getPrivate(), true, null, null);
        KeyPair caKeys = keyPair(keyAlg);
        // The CA certificate is flagged as a CA, signed with the root key, and named by the root
        // as issuer.
        ca = certificate("CN=CA " + keyAlg, caKeys.getPublic(), root, rootKeys.getPrivate(), true, null, null);
        caKey = caKeys.getPrivate();
    }

    /**
     * A new key certified by the CA; ocspUrl (when not null) goes into the authority information
     * access, purpose (when not null) into a critical extended key usage.
     */
    public Leaf leaf(String cn, String ocspUrl, KeyPurposeId purpose) throws Exception {
        // Each leaf gets a fresh key pair of the PKI's algorithm.
        KeyPair keys = keyPair(keyAlg);
        X509Certificate certificate = certificate("CN=" + cn, keys.getPublic(), ca, caKey, false, ocspUrl, purpose);
        return new Leaf(keys.getPrivate(), new X509Certificate[]{certificate, ca, root});
    }

    public static KeyPair keyPair(String keyAlg) throws Exception {
        // No initialize call is made, so the provider's default parameters for the algorithm
        // apply.
        return KeyPairGenerator.getInstance(keyAlg, PROVIDER).generateKeyPair();
    }

    /**
     * A certificate valid from a day ago for a year; self-signed when issuer is null.
     */
    public static X509Certificate certificate(String subject, PublicKey publicKey, X509Certificate issuer, PrivateKey issuerKey,
                                              boolean isCa, String ocspUrl, KeyPurposeId purpose) throws Exception {
        X500Name name = new X500Name(subject);
        // DAY is a long, so 365 * DAY cannot overflow int: a certificate made at time t is valid
        // from t − 86400000 ms to t + 31536000000 ms.
        long now = System.currentTimeMillis();
        // The issuer name is the issuer certificate's encoded subject, so it matches that subject
        // exactly, and a self-signed certificate reuses its own name; the serial is non-negative
        // and under 2^63. CAs get keyCertSign and cRLSign, leaves digitalSignature, nonRepudiation
        // and keyAgreement.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer == null ? name : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                new BigInteger(63, RANDOM), new Date(now - DAY), new Date(now + 365 * DAY), name, publicKey)
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa))
                .addExtension(Extension.keyUsage, true, new KeyUsage(isCa ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                        : KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyAgreement));
        // Adds one non-critical access description pointing OCSP clients at ocspUrl.
        if (ocspUrl != null)
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                    new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
        // The single purpose goes in as critical; OnlineTest uses this for the TSA certificate.
        if (purpose != null)
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        // The signature algorithm follows the issuer key's algorithm, which for a self-signed root
        // is its own key.
        return new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(builder.build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(issuerKey.getAlgorithm())).setProvider(PROVIDER).build(issuerKey)));
    }
}
