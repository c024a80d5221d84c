/*
 * Checks certificate revocation through OCSP and records each outcome on a CertificateIdInfo
 * object instead of throwing. For one certificate it takes the first OCSP URI from the subject
 * certificate's authority information access extension. It then asks a new OcspClient about the
 * subject serial under the issuer certificate, and copies the encoded response, update times and
 * good or revoked status into the info object. The list form groups entries by OCSP URL, then
 * checks each entry in turn. The public three-argument check returns the raw response and wraps
 * failures in ProviderException.
 */
package uz.yt.cams.pki.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.ocsp.BasicOCSPResp;
import org.spongycastle.cert.ocsp.OCSPException;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.cert.ocsp.SingleResp;
import org.spongycastle.cert.ocsp.UnknownStatus;
import org.spongycastle.operator.OperatorCreationException;

import uz.yt.cams.pki.client.OcspClient;
import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.exception.CertificateVerificationException;
import uz.yt.cams.pki.exception.ConnectionException;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.exception.RequestGenerationException;

/**
 * Default sertifikatni OCSP orqali tekshirish uchun ishlatiladi.
 */
public class DefaultCertificateStatusProvder implements CertificateStatusProvder {

    private static final Logger LOG = Logger.getLogger(DefaultCertificateStatusProvder.class.getName());
    
    /**
     * JCA provider handed to every OcspClient this class creates.
     */
    private final Provider provider;
    /**
     * Source of trusted root certificates passed to each OcspClient.
     */
    private final TrustedCertificateProvider rootCertificateProvider;
    /**
     * The requestor certificate and private key stay null when the two-argument constructor is
     * used; otherwise both are passed to every OcspClient, and nothing in this class changes them
     * after construction.
     */
    private X509CertificateHolder requestorCertificate;
    private PrivateKey requestorPrivateKey;

    /**
     * so'rovchini atributlarisiz yaratadi.
     * @param provider
     * @param rootCertificateProvider
     */
    public DefaultCertificateStatusProvder(
            Provider provider, 
            TrustedCertificateProvider rootCertificateProvider
    ) {
        this.provider = provider;
        this.rootCertificateProvider = rootCertificateProvider;
    }

    /**
     * so'rovchini atributlari bilan yaratadi.
     * @param provider
     * @param rootCertificateProvider
     * @param requestorCertificate
     * @param requestorPrivateKey
     */
    public DefaultCertificateStatusProvder(
            Provider provider, 
            TrustedCertificateProvider rootCertificateProvider,
            X509CertificateHolder requestorCertificate,
            PrivateKey requestorPrivateKey
    ) {
        this.provider = provider;
        this.rootCertificateProvider = rootCertificateProvider;
        this.requestorCertificate = requestorCertificate;
        this.requestorPrivateKey = requestorPrivateKey;
    }

    /**
     *
     * @param certificate sertifikat.
     * @return sertifikatdagi AIA larda ko'rsatilgan OCSP manzillar ro'yxati.
     * @throws CertificateVerificationException sertifikatdan AIA'larni ola olishda xatolik yoki AIA'lar yo'q.
     */
    private List<String> getAIALocations(X509Certificate certificate) throws CertificateVerificationException {
        // getExtensionValue returns the DER OCTET STRING that wraps the extension value, or null
        // when the certificate has no such extension.
        byte[] aiaExtension = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aiaExtension == null)
            throw new CertificateVerificationException("Certificate doesn't have authority information access points");
        AuthorityInformationAccess authorityInfoAccess;
        // Two parses are needed: the outer stream yields the OCTET STRING, and only its contents
        // are the AuthorityInformationAccess SEQUENCE that getInstance expects.
        try (ASN1InputStream aIn = new ASN1InputStream(aiaExtension)) {
            DEROctetString oct = ((DEROctetString) (aIn.readObject()));
            try (ASN1InputStream pIn = new ASN1InputStream(oct.getOctets())) {
                ASN1Sequence seq = (ASN1Sequence) pIn.readObject();
                authorityInfoAccess = AuthorityInformationAccess.getInstance(seq);
            }
        } catch (IOException ex) {
            // Malformed DER is reported as a verification failure, with the IOException kept as
            // the cause.
            throw new CertificateVerificationException("Cannot read certificate to get OCSP URLs", ex);
        }
        List<String> aiaLocations = new ArrayList<>();
        for (AccessDescription accessDescription : authorityInfoAccess.getAccessDescriptions()) {
            GeneralName generalName = accessDescription.getAccessLocation();
            // Only URI locations of the OCSP access method are kept. CA-issuer locations and
            // directory or other name forms are dropped, and if nothing remains the method throws.
            if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier
                    && AccessDescription.id_ad_ocsp.equals(accessDescription.getAccessMethod()))
                aiaLocations.add(DERIA5String.getInstance(generalName.getName()).getString());
        }
        if (aiaLocations.isEmpty())
            throw new CertificateVerificationException("Cant get OCSP urls from certificate");
        return aiaLocations;
    }

    /**
     * berilgan sertifikatdan birinchi OCSP manzilini oladi.
     * @param certificate sertifikat.
     * @return sertifikatni OCSP manzilini.
     * @throws CertificateVerificationException OCSP manzillari topilmasa.
     */
    private String getOcspUrl(X509Certificate certificate) throws CertificateVerificationException {
        // This returns the first location of the OCSP access method; CA-issuer URLs are already
        // skipped.
        return getAIALocations(certificate).get(0);
    }

    /**
     * sertifikatni berilgan OCSP manzili orqali tekshiradi.
     * @param ocspUrl sertifikatni OCSP manzili.
     * @param certificateIdInfo sertifikat haqida ma'lumotlar solingan obyekt.
     */
    private void check(String ocspUrl, CertificateIdInfo certificateIdInfo) {
        try {

            LOG.log(Level.INFO, "TRY OCSP : {0}", new Object[] {ocspUrl});

            // The issuer certificate is re-encoded into a holder because OcspClient takes
            // X509CertificateHolder; an encoding failure lands in the CertificateEncodingException
            // catch below.
            X509CertificateHolder issuerCert = new X509CertificateHolder(certificateIdInfo.getIssuerCertificate().getEncoded());
            // Exactly one serial is requested, so index 0 is the value each SingleResp is matched
            // against below.
            BigInteger[] serialNumbers = new BigInteger[] {certificateIdInfo.getSubjectCertificate().getSerialNumber()};

            // A malformed ocspUrl makes new URL throw MalformedURLException, a subclass of
            // IOException, so it is caught and stored like a network error.
            BasicOCSPResp basicResp = check(new URL(ocspUrl), issuerCert, serialNumbers);
            // The encoded response is stored before statuses are read, so it is kept even when no
            // SingleResp carries the serial; in that case the update times and status fields stay
            // untouched.
            certificateIdInfo.setOCSPResponse(basicResp.getEncoded());

            for (SingleResp singleResp : basicResp.getResponses()) {

                // Entries for other serials are skipped; if several entries carry the serial, each
                // one overwrites the times set by the one before.
                if (!singleResp.getCertID().getSerialNumber().equals(serialNumbers[0]))
                    continue;

                certificateIdInfo.setStatusUpdatedAt(singleResp.getThisUpdate());
                certificateIdInfo.setStatusNextUpdateAt(singleResp.getNextUpdate());

                // In this OCSP library a good status is represented by a null CertificateStatus,
                // so null here means not revoked as of thisUpdate.
                if (singleResp.getCertStatus() == null) { // sertificat berilgan vaqtda amal qilib turardi
                    LOG.log(Level.INFO, "CERTIFICATE STATUS IS GOOD : {0}, updated: {1}, next update: {2}", new Object[] {
                        singleResp.getCertID().getSerialNumber().toString(16),
                        singleResp.getThisUpdate(),
                        singleResp.getNextUpdate()
                    });
                    // Only this branch sets the valid flag; unknown and revoked entries leave it
                    // at whatever value it already had.
                    certificateIdInfo.setStatusValid(true);
                } else { // sertifikat berilgan vaqtda amal qilib turmasdi
                    
                    // An unknown status is only logged; no valid flag, revoked info or exception
                    // is set for it.
                    if (singleResp.getCertStatus() instanceof UnknownStatus) { // sertifikat bazada yo'q
                        LOG.log(Level.WARNING, "CERTIFICATE {0} IS NOT FOUND, updated: {1}, next update: {2}",
                                new Object[]{
                                    singleResp.getCertID().getSerialNumber().toString(16),
                                    singleResp.getThisUpdate(),
                                    singleResp.getNextUpdate()
                                });
                    }
                    
                    if (singleResp.getCertStatus() instanceof RevokedStatus) { // sertifikat bekor qilingan
                        RevokedStatus revokedStatus = (RevokedStatus) singleResp.getCertStatus();
                        // The RevokedStatusInfo is attached before its reason is filled in;
                        // because certificateIdInfo holds this same object, the reason set below
                        // is still seen through it.
                        RevokedStatusInfo revokedStatusInfo = new RevokedStatusInfo(revokedStatus.getRevocationTime());
                        certificateIdInfo.setRevokedStatusInfo(revokedStatusInfo);
                        // The revocation reason is optional in OCSP; without it crlReason is never
                        // set here.
                        if (revokedStatus.hasRevocationReason()) {
                            int reason = revokedStatus.getRevocationReason();
                            // The numeric reason is looked up as a CRLReason and stored in its
                            // string form, not as the integer.
                            revokedStatusInfo.setCrlReason(CRLReason.lookup(reason).toString());
                        }
                        LOG.log(Level.WARNING, "CERTIFICATE {0} REVOKED AT {1} WITH REASON {2}, updated: {3}, next update: {4}", new Object[] {
                            singleResp.getCertID().getSerialNumber().toString(16),
                            certificateIdInfo.getRevokedStatusInfo().getRevocationTime(),
                            certificateIdInfo.getRevokedStatusInfo().getCrlReason(),
                            singleResp.getThisUpdate(),
                            singleResp.getNextUpdate()
                        });
                    }
                }
            }
        } catch (SignatureException ex) {
            // Checked failures here are stored on certificateIdInfo and logged at WARNING, and the
            // method returns normally for them, so one failing certificate does not stop the list
            // loop.
            certificateIdInfo.setException(ex);
            LOG.log(Level.WARNING, "{0}: {1}", new Object[] {ex.getClass().getSimpleName(), ex.getMessage()});
        } catch (CertificateEncodingException | IOException | OCSPException | OperatorCreationException ex) {
            certificateIdInfo.setException(ex);
            LOG.log(Level.WARNING, "{0}: {1}", new Object[] {ex.getClass().getSimpleName(), ex.getMessage()});
        } catch (RequestGenerationException | ConnectionException ex) {
            certificateIdInfo.setException(ex);
            LOG.log(Level.WARNING, "{0}: {1}", new Object[] {ex.getClass().getSimpleName(), ex.getMessage()});
        }
    }

    /**
     * If no OCSP URL can be read from the subject certificate, the
     * CertificateVerificationException is stored on the info object and no request is sent.
     */
    @Override
    public void check(CertificateIdInfo certificateIdInfo) {

        String ocspUrl;
        try {
            ocspUrl = getOcspUrl(certificateIdInfo.getSubjectCertificate());
        } catch (CertificateVerificationException ex) {
            certificateIdInfo.setException(ex);
            return;
        }
        check(ocspUrl, certificateIdInfo);
    }

    /**
     * A new OcspClient is built for every call, so no client state is shared between certificates;
     * the requestor certificate and key are passed even when null.
     */
    private BasicOCSPResp check(
            URL url,
            X509CertificateHolder issuer,
            BigInteger[] serialNumbers
    ) throws RequestGenerationException, ConnectionException, OCSPException, OperatorCreationException, SignatureException {
        return new OcspClient(
                provider,
                url,
                rootCertificateProvider,
                requestorCertificate,
                requestorPrivateKey
        ).getOCSPResp(issuer, serialNumbers);
    }

    /**
     * Unlike the private overloads, failures here reach the caller wrapped in ProviderException,
     * and the response is returned without matching serials or reading statuses.
     */
    @Override
    public BasicOCSPResp check(
            X509CertificateHolder issuer,
            BigInteger[] serialNumbers,
            String ocspUrl
    ) throws ProviderException {
        try {
            return new OcspClient(
                    provider,
                    new URL(ocspUrl),
                    rootCertificateProvider,
                    requestorCertificate,
                    requestorPrivateKey
            ).getOCSPResp(issuer, serialNumbers);
        } catch (ConnectionException
                | MalformedURLException
                | OCSPException
                | OperatorCreationException
                | RequestGenerationException
                | SignatureException ex) {
            throw new ProviderException(ex);
        }
    }

    /**
     * Example: entries 0, 1 and 2 with URLs A, B and A give A -> [0, 2] and B -> [1]; an entry
     * without a readable URL gets its exception and stays out of the map.
     */
    @Override
    public void check(List<CertificateIdInfo> certificateIdInfos) {

        // This groups list indexes by OCSP URL.
        Map<String, List<Integer>> map = new HashMap<>();
        for (int i = 0; i < certificateIdInfos.size(); i++) {
            CertificateIdInfo certificateIdInfo = certificateIdInfos.get(i);
            try {
                String ocspUrl = getOcspUrl(certificateIdInfo.getSubjectCertificate());
                if (!map.containsKey(ocspUrl))
                    map.put(ocspUrl, new LinkedList<>());
                map.get(ocspUrl).add(i);
            } catch (CertificateVerificationException ex) {
                certificateIdInfo.setException(ex);
            }
        }

        // Grouping only orders the work: each certificate still gets its own request, and HashMap
        // key order means URLs are not visited in list order.
        for (String ocspUrl : map.keySet()) {
            List<Integer> indexes = map.get(ocspUrl);
            for (Integer index : indexes)
                check(ocspUrl, certificateIdInfos.get(index));
        }
    }
}
