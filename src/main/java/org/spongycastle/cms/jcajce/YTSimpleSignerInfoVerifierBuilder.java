package org.spongycastle.cms.jcajce;

import java.security.Provider;
import java.security.PublicKey;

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
        return new JcaSignerInfoVerifierBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                .setProvider(provider)
                .setSignatureAlgorithmNameGenerator(new YTCMSSignatureAlgorithmNameGenerator())
                .build(publicKey);
    }
}
