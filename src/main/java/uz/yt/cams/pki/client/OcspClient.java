package uz.yt.cams.pki.client;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.ocsp.BasicOCSPResp;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.OCSPException;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPReqBuilder;
import org.spongycastle.cert.ocsp.OCSPResp;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.operator.DigestCalculator;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import uz.yt.cams.pki.exception.ConnectionException;
import uz.yt.cams.pki.exception.RequestGenerationException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

/**
 * OCSP client over HTTP. The request names each serial under one issuer (SHA-1 certificate ids)
 * and is signed when a requestor certificate and key are given. The response must be successful
 * and correctly signed; when trusted certificates are given, the responder's certificate must lead
 * to one of them.
 */
public class OcspClient {

    private final Provider provider;
    private final URL url;
    private final TrustedCertificateProvider trustedCertificateProvider;
    private final X509CertificateHolder requestorCertificate;
    private final PrivateKey requestorPrivateKey;

    public OcspClient(Provider provider, URL url, TrustedCertificateProvider trustedCertificateProvider,
                      X509CertificateHolder requestorCertificate, PrivateKey requestorPrivateKey) {
        this.provider = provider;
        this.url = url;
        this.trustedCertificateProvider = trustedCertificateProvider;
        this.requestorCertificate = requestorCertificate;
        this.requestorPrivateKey = requestorPrivateKey;
    }

    /**
     * Asks for the status of serials issued by issuer. Failing to build the request throws
     * {@link RequestGenerationException}, failing to reach the responder
     * {@link ConnectionException}, an unsuccessful response {@link OCSPException} and a bad
     * signature or an untrusted responder {@link SignatureException}.
     */
    public BasicOCSPResp getOCSPResp(X509CertificateHolder issuer, BigInteger[] serials)
            throws RequestGenerationException, ConnectionException, OCSPException, OperatorCreationException, SignatureException {
        OCSPReq request;
        try {
            DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build().get(CertificateID.HASH_SHA1);
            OCSPReqBuilder builder = new OCSPReqBuilder();
            for (BigInteger serial : serials) {
                builder.addRequest(new CertificateID(sha1, issuer, serial));
            }
            if (requestorCertificate != null && requestorPrivateKey != null) {
                builder.setRequestorName(requestorCertificate.getSubject());
                request = builder.build(new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(requestorPrivateKey.getAlgorithm()))
                        .setProvider(provider).build(requestorPrivateKey), new X509CertificateHolder[]{requestorCertificate});
            } else {
                request = builder.build();
            }
        } catch (OCSPException | OperatorCreationException e) {
            throw new RequestGenerationException(e);
        }

        OCSPResp response;
        try {
            response = new OCSPResp(TsaClient.post(url, "application/ocsp-request", request.getEncoded()));
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
        if (response.getStatus() != OCSPResp.SUCCESSFUL)
            throw new OCSPException("OCSP RESPONSE STATUS " + response.getStatus());
        BasicOCSPResp basicResponse = (BasicOCSPResp) response.getResponseObject();

        // A responder puts its own certificate first; a response without certificates is signed
        // by the issuer.
        X509CertificateHolder[] certificates = basicResponse.getCerts();
        X509CertificateHolder responder = certificates.length > 0 ? certificates[0] : issuer;
        if (!basicResponse.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider).build(responder.getSubjectPublicKeyInfo())))
            throw new SignatureException("OCSP RESPONSE SIGNATURE IS NOT VALID");
        if (trustedCertificateProvider != null) {
            List<X509CertificateHolder> others = new ArrayList<>(Arrays.asList(certificates));
            others.add(issuer);
            try {
                TsaClient.validatePath(provider, trustedCertificateProvider, responder, others, basicResponse.getProducedAt());
            } catch (CertificateException e) {
                throw new SignatureException("OCSP RESPONDER IS NOT TRUSTED", e);
            }
        }
        return basicResponse;
    }
}
