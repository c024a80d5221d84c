/*
 * Verifies CMS SignedData, either detached (document given separately) or attached (document
 * inside the structure), and reports each signer as a Pkcs7SignerInfo collected in a Pkcs7Info.
 * Both public entry points only parse the input and then pass its certificate store and signer
 * store to the private verify. For each signer, verify reads signing time and message digest from
 * the signed attributes, then builds and validates the certificate path against the trusted
 * certificate provider. It then checks the signature with the signer's public key and records
 * certificate policy identifiers. Checked failures are stored on the signer's info and logged
 * instead of thrown, so the remaining signers are still processed.
 */
package uz.yt.cams.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1UTCTime;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERUTCTime;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataParser;
import org.spongycastle.cms.CMSTypedStream;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.YTSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Store;

import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.exception.CertificatePathBuildException;
import uz.yt.cams.pki.exception.CertificatePathValidationException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

/**
 * Verifies signatures of CMS attached and detached signed documents
 */
public class DocumentVerifier extends MessageVerifier {

    private static final Logger LOG = Logger.getLogger(DocumentVerifier.class.getName());

    /**
     * Creates an instance of {@link DocumentVerifier}
     *
     * @param provider                  security provider
     * @param trustedCertificateProvider provider of trusted certificates used for certificate path validation
     */
    public DocumentVerifier(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        super(provider);
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    /**
     * Source of trust anchors for path building; a new CertificatePathBuilderValidator is created
     * from it on every chain check.
     */
    protected TrustedCertificateProvider trustedCertificateProvider;

    /**
     * Get {@link Pkcs7Info}
     * @param signature SignedData
     * @param document document
     * @return {@link Pkcs7Info}
     * @throws OperatorCreationException will throw
     * @throws CMSException will throw
     * @throws IOException will throw
     */
    public Pkcs7Info verifyPkcs7Detached(byte[] signature, byte[] document) throws OperatorCreationException, CMSException, IOException {
        // A null date makes verify use the current time for path validation.
        return verifyPkcs7Detached(signature, document, null);
    }

    /**
     * Get {@link Pkcs7Info}
     * @param signature SignedData
     * @param document document
     * @param date date of validation
     * @return {@link Pkcs7Info}
     * @throws OperatorCreationException will throw
     * @throws CMSException will throw
     * @throws IOException will throw
     */
    public Pkcs7Info verifyPkcs7Detached(byte[] signature, byte[] document, Date date) throws OperatorCreationException, CMSException, IOException {
        Pkcs7Info result = new Pkcs7Info();

        // The separately supplied document becomes the signed content stream that the parser
        // digests while it is read.
        ByteArrayInputStream bais = new ByteArrayInputStream(document);

        DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();

        CMSSignedDataParser cmsSignedDataParser = new CMSSignedDataParser(digestCalculatorProvider, new CMSTypedStream(bais), signature);
        // Digests of the content are computed only as the stream is read, so it must be fully
        // drained before the signer infos are fetched and verified; otherwise there are no
        // computed digests to compare against the signed message digest.
        cmsSignedDataParser.getSignedContent().drain();

        return verify(result, cmsSignedDataParser.getCertificates(), cmsSignedDataParser.getSignerInfos(), date);
    }

    /**
     * Get {@link Pkcs7Info}
     * @param pkcs7 SignedData
     * @return {@link Pkcs7Info}
     * @throws CMSException will throw
     */
    public Pkcs7Info verifyPkcs7Attached(byte[] pkcs7) throws CMSException {
        // Delegates with a null date, so validation happens at the current time.
        return verifyPkcs7Attached(pkcs7, null);
    }

    /**
     * Get {@link Pkcs7Info}
     * @param pkcs7 SignedData
     * @param date date of validation
     * @return {@link Pkcs7Info}
     * @throws CMSException will throw
     */
    public Pkcs7Info verifyPkcs7Attached(byte[] pkcs7, Date date) throws CMSException {
        Pkcs7Info result = new Pkcs7Info();

        CMSSignedData cms = new CMSSignedData(pkcs7);

        try {
            // If the content is absent or not a byte array, the resulting error is logged and the
            // result simply carries no document; verification still proceeds.
            result.setDocument((byte[]) cms.getSignedContent().getContent());
        } catch (Throwable tr) {
            LOG.log(Level.SEVERE, "", tr);
        }

        return verify(result, cms.getCertificates(), cms.getSignerInfos(), date);
    }

    private Pkcs7Info verify(Pkcs7Info result,
                             Store certs,
                             SignerInformationStore signers,
                             Date date) {
        // A null selector matches every certificate in the store. A certificate that fails
        // conversion is logged and skipped, so the result's certificate list, which is later used
        // for path building, can be shorter than the store.
        for (Object cert : certs.getMatches(null)) {
            try {
                result.addCertificates(new JcaX509CertificateConverter().setProvider(provider).getCertificate((X509CertificateHolder) cert));
            } catch (CertificateException cex) {
                LOG.log(Level.SEVERE, "", cex);
            }
        }

        Iterator it = signers.getSigners().iterator();
        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            Pkcs7SignerInfo signerInfo = new Pkcs7SignerInfo(signer.getSID());

            signerInfo.setSignature(signer.getSignature());

            // The signer's certificate must be in the embedded store: with no match, next() throws
            // NoSuchElementException, which no catch in this method handles.
            X509CertificateHolder cert = (X509CertificateHolder) certs.getMatches(signer.getSID()).iterator().next();

            try {
                // Null when the signer has no signed attributes; signing time and digest then stay
                // unset.
                AttributeTable attrTable = signer.getSignedAttributes();

                if (attrTable != null) {
                    try {
                        Attribute attr = attrTable.get(CMSAttributes.signingTime);
                        if (attr != null) {
                            Enumeration<?> values = attr.getAttrValues().getObjects();
                            // Each UTCTime value overwrites the previous one, so the last value in
                            // the attribute set wins; values of any other time type are ignored.
                            while (values.hasMoreElements()) {
                                Object value = values.nextElement();
                                if (value instanceof ASN1UTCTime) {
                                    ASN1UTCTime utcTime = (ASN1UTCTime) value;
                                    signerInfo.setSigningTime(utcTime.getDate());
                                } else if (value instanceof DERUTCTime) {
                                    DERUTCTime utcTime = (DERUTCTime) value;
                                    signerInfo.setSigningTime(utcTime.getDate());
                                }
                            }
                        }
                    } catch (ParseException pex) {
                        LOG.log(Level.SEVERE, "", pex);
                    }

                    Attribute digestAttr = attrTable.get(CMSAttributes.messageDigest);
                    // Only the first value of the message digest attribute is used, and it is
                    // expected to be an OCTET STRING.
                    if (digestAttr != null && digestAttr.getAttrValues().getObjects().hasMoreElements()) {
                        ASN1OctetString digest = (ASN1OctetString) digestAttr.getAttrValues().getObjectAt(0).toASN1Primitive();
                        signerInfo.setDigest(digest.getOctets());
                    }
                }

                // Copied as-is, including any signature time-stamp tokens attached as unsigned
                // attributes.
                signerInfo.setUnsignedAttributes(signer.getUnsignedAttributes());

                X509Certificate x509cert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);

                // falls back to the current time when no validation date is given
                Date validationDate = date != null ? date : new Date();

                // Does not throw: a path failure is stored as the signer's exception, so the
                // signature check below still runs, but the logging branch below then reports that
                // exception instead of the verification outcome.
                verifyCertificateChain(signerInfo, x509cert, result.getCertificates(), validationDate);

                // verified stays false when the signature does not match; an exception from the
                // verifier builder or from verify goes to the catches below, replacing any
                // exception stored by the chain check.
                if (x509cert.getPublicKey() != null && signer.verify(new YTSimpleSignerInfoVerifierBuilder().setProvider(provider).build(x509cert.getPublicKey()))) {
                    signerInfo.setVerified(true);
                }

                try {
                    // A parse failure here is only logged, not stored, so it does not mark the
                    // signer as failed.
                    signerInfo.setPolicyIdentifiers(getPolicyIdentifiers(x509cert));
                } catch (IOException iex) {
                    LOG.log(Level.WARNING, "POLICY IDENTIFIERS ERROR {2} : {0} - {1}", new Object[]{signerInfo.getSignerId().getSerialNumber().toString(16), iex.getClass().getSimpleName(), iex.getMessage()});
                }
            } catch (OperatorCreationException | CertificateException oce) {
                signerInfo.setException(oce);
            } catch (CMSException cex) {
                signerInfo.setException(cex);
            }

            // Reaching the else branch means no exception was stored, so verifyCertificateChain
            // has run and the certificate array holds at least the signer's own certificate at
            // index 0.
            if (signerInfo.getException() != null) {
                LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[]{signerInfo.getSignerId().getSerialNumber().toString(16), signerInfo.getException().getClass().getSimpleName(), signerInfo.getException().getMessage()});
            } else {
                if (signerInfo.isVerified()) {
                    LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[]{signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "SIGNATURE VERIFIED"});
                } else {
                    LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[]{signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "SIGNATURE NOT VERIFIED"});
                }

                if (signerInfo.isCertificateVerified()) {
                    LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[]{signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "CERTIFICATE CHAIN VERIFIED"});
                } else {
                    LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[]{signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "CERTIFICATE CHAIN NOT VERIFIED"});
                }
            }

            // Every signer is added to the result, whether it verified, failed or threw a stored
            // exception.
            result.add(signerInfo);
        }

        return result;
    }

    /**
     * Build Certificate Path using {@link CertificatePathBuilderValidator}
     * @param x509Certificate {@link X509Certificate}
     * @param certificates certificates
     * @param date signing time
     * @param pathCertificates receives the certificates of the built path
     * @return trusted certificate of the validated path
     * @throws CertificatePathBuildException will throw
     * @throws CertificatePathValidationException will throw
     * @throws CertificateEncodingException will throw
     * @throws CertificateException will throw
     * @throws IOException will throw
     */
    protected X509Certificate verifyCertificateChainReturnTrust(
            X509Certificate x509Certificate,
            List<X509Certificate> certificates,
            Date date,
            List<X509Certificate> pathCertificates
    ) throws
            CertificatePathBuildException,
            CertificatePathValidationException,
            CertificateEncodingException,
            CertificateException,
            IOException {
        // buildCertPath must be called before validateCertPath, which takes no arguments and
        // validates the path produced by the preceding build on the same instance.
        CertificatePathBuilderValidator builderValidator = new CertificatePathBuilderValidator(this.provider, this.trustedCertificateProvider);
        PKIXCertPathBuilderResult pkixCertPathBuilderResult = builderValidator.buildCertPath(x509Certificate, certificates, date);

        // A PKIX path lists the target certificate first and excludes the trust anchor, so
        // pathCertificates starts with the signer's certificate; each entry is re-encoded and
        // converted with this verifier's provider.
        for (Certificate certificate : pkixCertPathBuilderResult.getCertPath().getCertificates()) {
            pathCertificates.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(new X509CertificateHolder(certificate.getEncoded())));
        }

        PKIXCertPathValidatorResult pkixCertPathValidatorResult = builderValidator.validateCertPath();

        // The anchor is reported separately from the path, so callers get both the chain and the
        // root it ended at.
        return pkixCertPathValidatorResult.getTrustAnchor().getTrustedCert();
    }


    /**
     * Validate certificate path
     * @param signerInfo signer information
     * @param x509Certificate signer's certificate
     * @param x509Certificates certificates in hand
     * @param date signing time
     */
    protected void verifyCertificateChain(
            Pkcs7SignerInfo signerInfo,
            X509Certificate x509Certificate,
            List<X509Certificate> x509Certificates,
            Date date
    ) {
        // Set before path building so the signer's own certificate is recorded even if building or
        // validation fails.
        signerInfo.setCertificate(new X509Certificate[]{x509Certificate});
        try {
            // Path certificates are gathered in a separate list and copied to the signer only
            // after validation succeeds; a path that was built but then failed validation never
            // replaces the single-certificate array.
            List<X509Certificate> certs = new LinkedList<>();
            X509Certificate x509root = verifyCertificateChainReturnTrust(x509Certificate, x509Certificates, date, certs);

            signerInfo.setCertificate(certs.toArray(new X509Certificate[0]));
            signerInfo.setCertificateVerified(true);
            signerInfo.setTrustedCertificate(x509root);
        } catch (Throwable tr) {
            LOG.log(Level.WARNING, "CERTIFICATE PATH VALIDATION ERROR : {0}", new Object[]{tr.getMessage()});
            signerInfo.setException(new Exception(tr));
        }
    }

    /**
     * Get Policy Identifiers
     * @param x509Certificate {@link X509Certificate}
     * @return List of policy identifiers
     * @throws IOException will throw
     */
    public List<String> getPolicyIdentifiers(X509Certificate x509Certificate) throws IOException {
        // getExtensionValue returns the DER OCTET STRING that wraps the extension, so two decodes
        // follow: first the outer octet string, then the inner SEQUENCE of PolicyInformation. A
        // certificate without the extension yields an empty list.
        byte[] extensionValue = x509Certificate.getExtensionValue(Extension.certificatePolicies.getId());
        if (extensionValue == null) return Collections.emptyList();
        ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(extensionValue));
        DEROctetString oct = (DEROctetString) aIn.readObject();
        aIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
        ASN1Sequence asn1Sequence = (ASN1Sequence) aIn.readObject();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < asn1Sequence.size(); i++) {
            // Each entry contributes its policy OID in dotted form, in the order the certificate
            // lists them.
            list.add(PolicyInformation.getInstance(asn1Sequence.getObjectAt(i)).getPolicyIdentifier().getId());
        }
        return list;
    }


}
