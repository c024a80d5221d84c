/*
 * Produces CMS SignedData signatures from a private key and its certificate chain, either as a new
 * structure or by adding one more signer to an existing one. Every method builds the same signer
 * generator. Its digests and content signer come from the configured provider, the signature
 * algorithm is chosen from the key's algorithm name, and chain[0] is the signer certificate. The
 * whole chain is embedded in the output, so chain must be non-empty and chain[0] must hold the
 * public key of privateKey.
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class DocumentSigner extends MessageSigner {
    /**
     * chain[0] identifies the signer; all elements are written into every produced structure.
     */
    protected X509Certificate[] chain;

    public DocumentSigner(Provider provider, X509Certificate[] chain, PrivateKey privateKey) {
        super(provider, privateKey);
        this.chain = chain;
    }

    /**
     * Builds a new SignedData with a single signer over content, embedding content when attach is
     * true (attached) and leaving it out when false (detached).
     */
    public byte[] getPkcs7(byte[] content, boolean attach) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
        CMSProcessableByteArray cmsProcessableByteArray = new CMSProcessableByteArray(content);
        List certList = Arrays.asList(chain);
        JcaCertStore jcaCertStore = new JcaCertStore(certList);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder()
                .setProvider(provider)
                .build();
        // The signature algorithm is picked by DefaultAlgParams from the key's algorithm name, so
        // the key type alone decides it.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider)
                .build(new JcaContentSignerBuilder(
                        DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())
                )
                        .setProvider(provider)
                        .build(privateKey), chain[0]));
        generator.addCertificates(jcaCertStore);
        CMSSignedData cmsSignedData = generator.generate(cmsProcessableByteArray, attach);
        return cmsSignedData.getEncoded();
    }

    /**
     * Adds a signer to a detached structure. The new signature is computed over content supplied
     * by the caller, since the structure holds none. Existing SignerInfos are copied unchanged and
     * not verified, so content must be the bytes they originally signed.
     */
    public byte[] appendPkcs7Detached(byte[] pkcs7, byte[] content) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
        CMSSignedData cmsSignedData = new CMSSignedData(pkcs7);
        CMSProcessableByteArray cmsProcessableByteArray = new CMSProcessableByteArray(content);
        List certList = Arrays.asList(chain);
        JcaCertStore jcaCertStore = new JcaCertStore(certList);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder()
                .setProvider(provider)
                .build();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider)
                .build(new JcaContentSignerBuilder(
                        DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())
                )
                        .setProvider(provider)
                        .build(privateKey), chain[0]));
        // Certificates already in the structure are kept, and the signer's chain is added after
        // them.
        generator.addCertificates(cmsSignedData.getCertificates());
        generator.addCertificates(jcaCertStore);
        // Earlier signers are carried over as they are; only the new SignerInfo is generated here.
        generator.addSigners(cmsSignedData.getSignerInfos());
        cmsSignedData = generator.generate(cmsProcessableByteArray, false);
        return cmsSignedData.getEncoded();
    }

    /**
     * Adds a signer to an attached structure. The content is read back from pkcs7 and embedded
     * again, so the input must carry its content.
     */
    public byte[] appendPkcs7Attached(byte[] pkcs7) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
        CMSSignedData cmsSignedData = new CMSSignedData(pkcs7);
        List certList = Arrays.asList(chain);
        JcaCertStore jcaCertStore = new JcaCertStore(certList);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder()
                .setProvider(provider)
                .build();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider)
                .build(new JcaContentSignerBuilder(
                        DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())
                )
                        .setProvider(provider)
                        .build(privateKey), chain[0]));
        generator.addCertificates(cmsSignedData.getCertificates());
        generator.addCertificates(jcaCertStore);
        generator.addSigners(cmsSignedData.getSignerInfos());
        cmsSignedData = generator.generate(cmsSignedData.getSignedContent(), true);
        return cmsSignedData.getEncoded();
    }

}
