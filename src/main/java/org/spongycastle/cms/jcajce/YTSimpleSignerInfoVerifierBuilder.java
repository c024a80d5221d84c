package org.spongycastle.cms.jcajce;

import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.SignerInformationVerifier;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Like {@link JcaSimpleSignerInfoVerifierBuilder}, but names signatures with
 * {@link YTCMSSignatureAlgorithmNameGenerator}, so OZDST signer infos verify as well as the
 * standard ones. Digests and signatures come from the given provider.
 */
public class YTSimpleSignerInfoVerifierBuilder {

    private Provider provider;

    public YTSimpleSignerInfoVerifierBuilder setProvider(Provider provider) {
        this.provider = provider;
        return this;
    }

    public SignerInformationVerifier build(PublicKey publicKey) throws OperatorCreationException {
        return builder().build(publicKey);
    }

    /**
     * A verifier bound to the certificate, as {@link org.spongycastle.tsp.TimeStampToken#validate} needs.
     */
    public SignerInformationVerifier build(X509CertificateHolder certificate) throws OperatorCreationException, CertificateException {
        return builder().build(certificate);
    }

    private JcaSignerInfoVerifierBuilder builder() throws OperatorCreationException {
        return new JcaSignerInfoVerifierBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                .setProvider(provider)
                .setSignatureAlgorithmNameGenerator(new YTCMSSignatureAlgorithmNameGenerator());
    }
}
