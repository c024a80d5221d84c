/*
 * Adds timestamp checking and online certificate status to the inherited PKCS#7 verification. Both
 * public entry points run the inherited detached or attached check and then call verify, which
 * works in three passes. The first pass parses each signer's signature-timestamp attribute and
 * verifies the token against the signer's signature bytes. The second pass gathers signer and
 * timestamp certificate ids for one status query. The third pass reads each status back from those
 * same objects and decides whether each certificate was valid at signing time, re-running chain
 * validation at that time where needed.
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformationVerifier;
import org.spongycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.spongycastle.cms.jcajce.YTCMSSignatureAlgorithmNameGenerator;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.dto.TimeStampInfo;
import uz.yt.cams.pki.provider.CertificateStatusProvder;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

public class DocumentOnlineVerifier extends DocumentVerifier {
    private static final Logger LOG = java.util.logging.Logger.getLogger(DocumentOnlineVerifier.class.getName());
    /**
     * Called once per verify call with every collected certificate id; verify afterwards reads the
     * status results from the same CertificateIdInfo objects it passed in.
     */
    protected final CertificateStatusProvder certificateStatusProvder;
    /**
     * Recomputes a message imprint for a given algorithm OID string when a timestamp's digest is
     * compared.
     */
    protected MessageDigester digester;

    public DocumentOnlineVerifier(Provider cryptoProvider, TrustedCertificateProvider trustedCertificateProvider, CertificateStatusProvder certificateStatusProvder) {
        super(cryptoProvider, trustedCertificateProvider);
        this.certificateStatusProvder = certificateStatusProvder;
        digester = new MessageDigester(cryptoProvider);
    }

    /**
     * Copies the token's certificates and TSTInfo fields into a new result. When a certificate
     * matches the token's signer id, it runs three checks: chain validation at the token's
     * generation time, the token signature, and the imprint digest of msg. Each check sets only
     * its own flag, so one failure does not stop the others. If no certificate matches, the result
     * is still returned with none of the check flags set. pkcs7Info is not read here.
     */
    public TimeStampInfo verifyTimeStampToken(Pkcs7Info pkcs7Info, TimeStampToken timeStampToken, byte[] msg) {
        TimeStampInfo timeStampInfo = new TimeStampInfo();
        // getMatches(null) selects every certificate in the token; a certificate that fails
        // conversion is logged and left out of the list.
        for (X509CertificateHolder certificateHolder : (Collection<X509CertificateHolder>) timeStampToken.getCertificates().getMatches(null)) {
            try {
                timeStampInfo.addCertificates(new JcaX509CertificateConverter().setProvider(provider).getCertificate(certificateHolder));
            } catch (CertificateException e) {
                LOG.log(Level.SEVERE, "", e);
            }
        }
        timeStampInfo.setSignerId(timeStampToken.getSID());
        timeStampInfo.setTsaPolicy(timeStampToken.getTimeStampInfo().getPolicy());
        timeStampInfo.setTime(timeStampToken.getTimeStampInfo().getGenTime());
        timeStampInfo.setHashAlgorithm(timeStampToken.getTimeStampInfo().getHashAlgorithm());
        timeStampInfo.setSerialNumber(timeStampToken.getTimeStampInfo().getSerialNumber());
        // The authority name is optional in a token; without it tsa stays null.
        timeStampInfo.setTsa(timeStampToken.getTimeStampInfo().getTsa() == null ? null : timeStampToken.getTimeStampInfo().getTsa().toString());
        timeStampInfo.setMessageImprintAlgOID(timeStampToken.getTimeStampInfo().getMessageImprintAlgOID());
        timeStampInfo.setMessageImprintDigest(timeStampToken.getTimeStampInfo().getMessageImprintDigest());

        // Only the first certificate matching the signer id is used; the other bundled
        // certificates serve only as chain candidates.
        Iterator it = timeStampToken.getCertificates().getMatches(timeStampToken.getSID()).iterator();
        if (it.hasNext()) {
            try {
                X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider)
                        .getCertificate((X509CertificateHolder) it.next());
                List<X509Certificate> certificateChain = new LinkedList<>();
                // The signer certificate is stored alone before chain validation, so index 0 is
                // still present for the logging below and for verify if validation throws.
                timeStampInfo.setCertificate(new X509Certificate[]{certificate});
                try {
                    // Builds the path from the token's own certificates at genTime, fills
                    // certificateChain and returns the trust anchor; any Throwable only leaves
                    // certificateVerified and trustedCertificate unset.
                    X509Certificate trustedCertificate = verifyCertificateChainReturnTrust(certificate,
                            timeStampInfo.getCertificates(),
                            timeStampInfo.getTime(),
                            certificateChain);
                    timeStampInfo.setCertificate(certificateChain.toArray(new X509Certificate[0]));
                    timeStampInfo.setCertificateVerified(true);
                    timeStampInfo.setTrustedCertificate(trustedCertificate);
                } catch (Throwable e) {
                    LOG.log(Level.WARNING, "CERTIFICATE PATH VALIDATION ERROR : {0}", new Object[]{e.getMessage()});
                }

                // The signature verifier is keyed on the signer certificate and uses
                // YTCMSSignatureAlgorithmNameGenerator to turn the token's algorithm identifiers
                // into names the configured provider can resolve.
                DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
                SignerInformationVerifier signerVerifier = new JcaSignerInfoVerifierBuilder(digestCalculatorProvider)
                        .setSignatureAlgorithmNameGenerator(new YTCMSSignatureAlgorithmNameGenerator())
                        .build(certificate);
                try {
                    timeStampInfo.setVerified(timeStampToken.isSignatureValid(signerVerifier));
                    // The imprint is recomputed with the algorithm OID taken from the token
                    // itself, so the digest length matches the stored imprint; if isSignatureValid
                    // throws, neither flag is set by this block.
                    timeStampInfo.setDigestVerified(Arrays.equals(digester.getDigest(msg,
                                    timeStampToken.getTimeStampInfo().getMessageImprintAlgOID().getId()),
                            timeStampToken.getTimeStampInfo().getMessageImprintDigest()));
                } catch (Throwable e) {
                    LOG.log(Level.SEVERE, "", e);
                }
                if (timeStampInfo.isVerified()) {
                    LOG.log(Level.INFO, "{2} : {0} - {1}",
                            new Object[]{timeStampInfo.getCertificate()[0].getSerialNumber().toString(16),
                                    timeStampInfo.getCertificate()[0].getSubjectDN().toString(), "SIGNATURE VERIFIED"});
                } else {
                    LOG.log(Level.WARNING, "{2} : {0} - {1}",
                            new Object[]{timeStampInfo.getCertificate()[0].getSerialNumber().toString(16),
                                    timeStampInfo.getCertificate()[0].getSubjectDN().toString(), "SIGNATURE NOT VERIFIED"});
                }
                if (timeStampInfo.isDigestVerified()) {
                    LOG.log(Level.INFO, "{2} : {0} - {1}",
                            new Object[]{timeStampInfo.getCertificate()[0].getSerialNumber().toString(16),
                                    timeStampInfo.getCertificate()[0].getSubjectDN().toString(), "DIGEST VERIFIED"});
                } else {
                    LOG.log(Level.WARNING, "{2} : {0} - {1}",
                            new Object[]{timeStampInfo.getCertificate()[0].getSerialNumber().toString(16),
                                    timeStampInfo.getCertificate()[0].getSubjectDN().toString(), "DIGEST NOT VERIFIED"});
                }
                if (timeStampInfo.isCertificateVerified()) {
                    LOG.log(Level.INFO, "{2} : {0} - {1}",
                            new Object[]{timeStampInfo.getCertificate()[0].getSerialNumber().toString(16),
                                    timeStampInfo.getCertificate()[0].getSubjectDN().toString(), "CERTIFICATE CHAIN VERIFIED"});
                } else {
                    LOG.log(Level.WARNING, "{2} : {0} - {1}",
                            new Object[]{timeStampInfo.getCertificate()[0].getSerialNumber().toString(16),
                                    timeStampInfo.getCertificate()[0].getSubjectDN().toString(), "CERTIFICATE CHAIN NOT VERIFIED"});
                }
            } catch (CertificateException | OperatorCreationException e) {
                LOG.log(Level.SEVERE, "", e);
                timeStampInfo.setException(e);
            }
        }
        return timeStampInfo;
    }

    /**
     * A timestamp counts only when signature, imprint digest and certificate chain all passed;
     * null means the signer had no timestamp.
     */
    private static boolean isTimeStampVerified(TimeStampInfo timeStampInfo) {
        return timeStampInfo != null
                && timeStampInfo.isVerified()
                && timeStampInfo.isDigestVerified()
                && timeStampInfo.isCertificateVerified();
    }

    /**
     * Linear search of certIds by subject serial number, returning the first match in insertion
     * order, or null when none matches.
     */
    private CertificateIdInfo get(X509Certificate certificate, BigInteger serial, List<CertificateIdInfo> certIds) {
        for (CertificateIdInfo ci : certIds) {
            if (ci.getSubjectCertificate().getSerialNumber().equals(serial)) return ci;
        }
        return null;
    }

    /**
     * The pass order matters: timestamp results must exist before ids are gathered, because
     * timestamp certificates come from them, and the status check must finish before the last pass
     * reads statuses.
     */
    private void verify(Pkcs7Info pkcs7Info) throws CMSException, IOException, TSPException {
        for (Pkcs7SignerInfo signerInfo : pkcs7Info) {
            AttributeTable unsignedAttrs = signerInfo.getUnsignedAttributes();
            // Unsigned attributes may be absent; only the signature timestamp token attribute is
            // looked at.
            if (unsignedAttrs != null) {
                Attribute timestamp = unsignedAttrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if (timestamp != null) {
                    Enumeration values = timestamp.getAttrValues().getObjects();
                    while (values.hasMoreElements()) {
                        Object value = values.nextElement();
                        // Each DER sequence value is re-encoded and parsed as CMS SignedData
                        // holding a token; other value types are skipped, and with several values
                        // the last token processed is the one kept on the signer.
                        if (value instanceof DERSequence) {
                            CMSSignedData signedData = new CMSSignedData(((DERSequence) value).getEncoded());
                            TimeStampToken timeStampToken = new TimeStampToken(signedData);
                            // The imprint is checked against the signer's signature value rather
                            // than the document, because a signature timestamp covers those
                            // signature bytes.
                            TimeStampInfo timeStampInfo = verifyTimeStampToken(pkcs7Info, timeStampToken, signerInfo.getSignature());
                            signerInfo.setTimeStampInfo(timeStampInfo);
                        }
                    }
                }
            }
        }

        List<CertificateIdInfo> certIds = new LinkedList<>();

        for (Pkcs7SignerInfo signerInfo : pkcs7Info) {
            X509Certificate subject = signerInfo.getCertificate()[0];
            // Index 0 is taken as the signer certificate; with a one-element chain the signer
            // stands as its own issuer for the status query.
            X509Certificate issuer = signerInfo.getCertificate().length > 1 ? signerInfo.getCertificate()[1] : subject;
            CertificateIdInfo certificateId = new CertificateIdInfo(issuer, subject);
            certIds.add(certificateId);
            TimeStampInfo timeStampInfo = signerInfo.getTimeStampInfo();
            if (timeStampInfo != null) {
                // A timestamp with no certificate adds no id, and only a warning naming its signer
                // id is logged.
                if (timeStampInfo.getCertificate() == null || timeStampInfo.getCertificate().length <= 0) {
                    LOG.log(Level.WARNING, "{2} : {0} of {1}",
                            new Object[]{timeStampInfo.getSignerId().getSerialNumber().toString(16),
                                    timeStampInfo.getSignerId().getIssuer().toString(), "CERTIFICATE IS NOT ATTACHED"});
                    continue;
                }
                X509Certificate tstSubject = timeStampInfo.getCertificate()[0];
                // A timestamp certificate is queued only when its stored chain has a second
                // element to act as issuer; with a one-element chain no status is requested for
                // it.
                X509Certificate tstIssuer = timeStampInfo.getCertificate().length > 1 ? timeStampInfo.getCertificate()[1] : null;
                if (tstIssuer != null) {
                    CertificateIdInfo tstCertificateId = new CertificateIdInfo(tstIssuer, tstSubject);
                    certIds.add(tstCertificateId);
                }
            }
        }


        // A single batched query for all ids; ids are added in signer order, which the lookups
        // below depend on only through serial numbers.
        certificateStatusProvder.check(certIds);


        for (Pkcs7SignerInfo signerInfo : pkcs7Info) {
            X509Certificate subject = signerInfo.getCertificate()[0];
            X509Certificate issuer = signerInfo.getCertificate().length > 1 ? signerInfo.getCertificate()[1] : subject;

            // Found by serial among the ids added in the second pass; the status fields and any
            // query exception are copied onto the signer.
            CertificateIdInfo id = get(issuer, subject.getSerialNumber(), certIds);

            signerInfo.setOCSPResponse(id.getOCSPResponse());
            signerInfo.setStatusUpdatedAt(id.getStatusUpdatedAt());
            signerInfo.setStatusNextUpdateAt(id.getStatusNextUpdateAt());
            signerInfo.setException(id.getException());

            // With a good status the certificate counts as valid at signing time, but the chain is
            // re-validated only when a fully verified timestamp supplies the time.
            if (id.isStatusValid()) {
                signerInfo.setCertificateValidAtSigningTime(true);
                if (isTimeStampVerified(signerInfo.getTimeStampInfo()))
                    verifyCertificateChain(signerInfo, subject, pkcs7Info.getCertificates(), signerInfo.getTimeStampInfo().getTime());
            } else {
                RevokedStatusInfo revokedStatusInfo = id.getRevokedStatusInfo();
                signerInfo.setRevokedStatusInfo(revokedStatusInfo);
                // Without revocation details the signer stays invalid at signing time and no chain
                // re-validation happens.
                if (revokedStatusInfo != null) {
                    Date revocationTime = revokedStatusInfo.getRevocationTime();
                    // The signing-time attribute is the signer's own claim, so without a fully
                    // verified timestamp the certificate is judged at the current time.
                    Date time = new Date();
                    if (isTimeStampVerified(signerInfo.getTimeStampInfo()))
                        time = signerInfo.getTimeStampInfo().getTime();
                    // The boundary is inclusive: signing at 10:00:00 with revocation at 10:00:00
                    // counts as valid, while revocation at 09:59:59 does not; with the current
                    // time used instead, any past revocation fails.
                    if (time.before(revocationTime) || time.equals(revocationTime)) {
                        signerInfo.setCertificateValidAtSigningTime(true);
                        verifyCertificateChain(signerInfo, subject, pkcs7Info.getCertificates(), time);
                    }
                    LOG.log(Level.INFO, "{2} {3}, {4} {5} : {0} - {1}",
                            new Object[]{signerInfo.getCertificate()[0].getSerialNumber().toString(16),
                                    signerInfo.getCertificate()[0].getSubjectDN().toString(), "REVOKED AT", revocationTime,
                                    "SIGNED AT", time});
                }
            }


            if (signerInfo.isCertificateValidAtSigningTime()) {
                LOG.log(Level.INFO, "{2} : {0} - {1}",
                        new Object[]{signerInfo.getCertificate()[0].getSerialNumber().toString(16),
                                signerInfo.getCertificate()[0].getSubjectDN().toString(), "VALID AT SIGNING TIME"});
            } else {
                LOG.log(Level.WARNING, "{2} : {0} - {1}",
                        new Object[]{signerInfo.getCertificate()[0].getSerialNumber().toString(16),
                                signerInfo.getCertificate()[0].getSubjectDN().toString(), "INVALID AT SIGNING TIME"});
            }

            TimeStampInfo timeStampInfo = signerInfo.getTimeStampInfo();
            if (timeStampInfo != null) {
                // This continue goes to the next signer and only skips the timestamp status step
                // for this signer.
                if (timeStampInfo.getCertificate() == null || timeStampInfo.getCertificate().length <= 0) {
                    LOG.log(Level.WARNING, "{2} : {0} of {1}",
                            new Object[]{timeStampInfo.getSignerId().getSerialNumber().toString(16),
                                    timeStampInfo.getSignerId().getIssuer().toString(), "CERTIFICATE IS NOT ATTACHED"});
                    continue;
                } else {
                    X509Certificate tstSubject = timeStampInfo.getCertificate()[0];

                    // Status is applied only to a timestamp whose chain reached a trust anchor;
                    // otherwise its certificateValidAtSigningTime is never set here and it logs as
                    // invalid.
                    if (timeStampInfo.getTrustedCertificate() != null) {
                        CertificateIdInfo tstCertificateId = get(timeStampInfo.getTrustedCertificate(), tstSubject.getSerialNumber(), certIds);

                        timeStampInfo.setOCSPResponse(tstCertificateId.getOCSPResponse());
                        timeStampInfo.setStatusUpdatedAt(tstCertificateId.getStatusUpdatedAt());
                        timeStampInfo.setStatusNextUpdateAt(tstCertificateId.getStatusNextUpdateAt());

                        if (tstCertificateId.isStatusValid()) {
                            timeStampInfo.setCertificateValidAtSigningTime(true);
                        } else {
                            RevokedStatusInfo revokedStatusInfo = tstCertificateId.getRevokedStatusInfo();
                            timeStampInfo.setRevokedStatusInfo(revokedStatusInfo);
                            if (revokedStatusInfo != null) {
                                Date revocationTime = revokedStatusInfo.getRevocationTime();
                                // The timestamp certificate is judged at the token's own
                                // generation time, with the same inclusive boundary used for
                                // signers.
                                Date time = timeStampInfo.getTime();
                                if (time.before(revocationTime) || time.equals(revocationTime)) {
                                    timeStampInfo.setCertificateValidAtSigningTime(true);
                                }
                                LOG.log(Level.INFO, "{2} {3}, {4} {5} : {0} - {1}",
                                        new Object[]{timeStampInfo.getCertificate()[0].getSerialNumber().toString(16),
                                                timeStampInfo.getCertificate()[0].getSubjectDN().toString(), "REVOKED AT", revocationTime,
                                                "SIGNED AT", time});
                            }
                        }
                    }

                    if (timeStampInfo.isCertificateValidAtSigningTime()) {
                        LOG.log(Level.INFO, "{2} : {0} - {1}",
                                new Object[]{timeStampInfo.getCertificate()[0].getSerialNumber().toString(16),
                                        timeStampInfo.getCertificate()[0].getSubjectDN().toString(), "VALID AT SIGNING TIME"});
                    } else {
                        LOG.log(Level.WARNING, "{2} : {0} - {1}",
                                new Object[]{timeStampInfo.getCertificate()[0].getSerialNumber().toString(16),
                                        timeStampInfo.getCertificate()[0].getSubjectDN().toString(), "INVALID AT SIGNING TIME"});
                    }
                }
            }
        }
    }

    /**
     * The inherited detached check verifies the signatures over msg first; verify then adds
     * timestamp and status results into the same Pkcs7Info, which is returned.
     */
    public Pkcs7Info verifyPkcs7WithTimeStampDetached(byte[] pkcs7, byte[] msg) throws OperatorCreationException, CMSException, IOException, TSPException {
        Pkcs7Info pkcs7Info = verifyPkcs7Detached(pkcs7, msg);
        verify(pkcs7Info);
        return pkcs7Info;
    }

    /**
     * Same flow as the detached variant, with the signed content taken from inside pkcs7.
     */
    public Pkcs7Info verifyPkcs7WithTimeStampAttached(byte[] pkcs7) throws OperatorCreationException, CMSException, IOException, TSPException {
        Pkcs7Info pkcs7Info = verifyPkcs7Attached(pkcs7);
        verify(pkcs7Info);
        return pkcs7Info;
    }
}
