package uz.yt.cams.pki.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.cmp.PKIStatus;
import org.spongycastle.asn1.yt.YTObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.jcajce.YTSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TSPValidationException;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampRequestGenerator;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.util.io.Streams;

import uz.yt.cams.pki.CertificatePathBuilderValidator;
import uz.yt.cams.pki.exception.CertificatePathBuildException;
import uz.yt.cams.pki.exception.CertificatePathValidationException;
import uz.yt.cams.pki.exception.PKIFailureException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

/**
 * RFC 3161 client over HTTP. Each request carries an OZDST-1106-2009-2-A message imprint, a fresh
 * nonce and asks for the TSA certificate; the answer is checked against the request and, when
 * trusted certificates are given, the token's signature and its signer's certificate path.
 */
public class TsaClient {

    private final Provider provider;
    private final URL url;
    private final TrustedCertificateProvider trustedCertificateProvider;

    public TsaClient(Provider provider, URL url) {
        this(provider, url, null);
    }

    public TsaClient(Provider provider, URL url, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.url = url;
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    /**
     * Builds a request for the OZDST-1106-2009-2-A digest of data with a random 64-bit nonce.
     */
    public static TimeStampRequest generateTimeStampRequestWithOzDST1106(Provider provider, byte[] data) throws NoSuchAlgorithmException {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        byte[] digest = MessageDigest.getInstance(DefaultAlgParams.getDefaultDigestAlg(), provider).digest(data);
        return generator.generate(YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A, digest, new BigInteger(64, new SecureRandom()));
    }

    /**
     * Gets a token for data from the TSA. A response that grants nothing throws
     * {@link PKIFailureException}; one that does not match the request (imprint, nonce) throws
     * {@link TSPException}; an untrusted TSA certificate throws {@link CertificateException}. The
     * other exceptions are declared for callers that catch them.
     */
    public TimeStampToken getTimeStampTokenWithOzDST1106(byte[] data) throws NoSuchAlgorithmException, IOException, TSPException,
            PKIFailureException, SignatureException, CertificateException, InvalidKeyException, NoSuchProviderException,
            OperatorCreationException {
        TimeStampRequest request = generateTimeStampRequestWithOzDST1106(provider, data);
        TimeStampResponse response = new TimeStampResponse(post(url, "application/timestamp-query", request.getEncoded()));
        if (response.getStatus() != PKIStatus.GRANTED && response.getStatus() != PKIStatus.GRANTED_WITH_MODS)
            throw new PKIFailureException("TSA STATUS " + response.getStatus() + ": " + response.getStatusString());
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        if (trustedCertificateProvider != null) {
            Collection<?> signers = token.getCertificates().getMatches(token.getSID());
            if (signers.isEmpty())
                throw new TSPValidationException("TSA CERTIFICATE IS NOT ATTACHED");
            X509CertificateHolder signer = (X509CertificateHolder) signers.iterator().next();
            token.validate(new YTSimpleSignerInfoVerifierBuilder().setProvider(provider).build(signer));
            validatePath(provider, trustedCertificateProvider, signer,
                    (Collection<X509CertificateHolder>) token.getCertificates().getMatches(null), token.getTimeStampInfo().getGenTime());
        }
        return token;
    }

    /**
     * Validates the path from certificate to one of the trusted certificates at date, with the
     * other certificates as intermediates.
     */
    static void validatePath(Provider provider, TrustedCertificateProvider trustedCertificateProvider, X509CertificateHolder certificate,
                             Collection<X509CertificateHolder> others, Date date) throws CertificateException {
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
        List<X509Certificate> certificates = new ArrayList<>();
        for (X509CertificateHolder other : others) {
            certificates.add(converter.getCertificate(other));
        }
        CertificatePathBuilderValidator validator = new CertificatePathBuilderValidator(provider, trustedCertificateProvider);
        try {
            validator.buildCertPath(converter.getCertificate(certificate), certificates, date);
            validator.validateCertPath();
        } catch (CertificatePathBuildException | CertificatePathValidationException e) {
            throw new CertificateException("CERTIFICATE " + certificate.getSerialNumber().toString(16) + " IS NOT TRUSTED", e);
        }
    }

    /**
     * POSTs body with the given content type and returns the answer of a 200 response.
     */
    static byte[] post(URL url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " FROM " + url);
            try (InputStream in = connection.getInputStream()) {
                return Streams.readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
