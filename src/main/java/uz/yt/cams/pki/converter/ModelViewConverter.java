/*
 * Turns PKI model objects (X.509 certificates, PKCS#10 requests, PKCS#7 signature results,
 * timestamp results and certificate-match parameters) into view objects made of plain strings and
 * flags. Each date goes through the one DateFormat given to the constructor. Serial numbers become
 * lowercase hexadecimal, signatures and digests become hex, and encoded keys, documents and OCSP
 * responses become Base64. The PKCS#7 conversion calls the certificate-array and timestamp
 * conversions for each signer, and the timestamp conversion reuses the certificate conversions, so
 * all nested dates share one format. Null arrays and null timestamp models give null views; other
 * inputs and their required fields must be non-null.
 */
package uz.yt.cams.pki.converter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;

import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.encoders.Hex;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.dto.TimeStampBasicInfo;
import uz.yt.cams.pki.dto.TimeStampInfo;
import uz.yt.cams.pki.view.CertificateMatchView;
import uz.yt.cams.pki.view.CertificateView;
import uz.yt.cams.pki.view.Pkcs10InfoView;
import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.cams.pki.view.Pkcs7SignerInfoView;
import uz.yt.cams.pki.view.PublicKeyInfoView;
import uz.yt.cams.pki.view.RevokedStatusInfoView;
import uz.yt.cams.pki.view.SignatureInfoView;
import uz.yt.cams.pki.view.SignerIdView;
import uz.yt.cams.pki.view.TimeStampBasicInfoView;
import uz.yt.cams.pki.view.TimeStampInfoView;

public class ModelViewConverter {

    /**
     * Every conversion method calls format on this one instance, so sharing a converter across
     * threads needs a DateFormat that tolerates concurrent use.
     */
    private final DateFormat dateFormat;

    public ModelViewConverter(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Converts the model object with the certificate matcher parameters into view.
     *
     * @param certificateMatch see {@link CertificateMatch}.
     * @return new view object, see {@link CertificateMatchView}.
     */

    public CertificateMatchView get(CertificateMatch certificateMatch) {
        // The X.500 name is passed through unchanged, while validAt must be non-null because it is
        // formatted directly.
        return new CertificateMatchView(
                        certificateMatch.getX500Name(),
                        dateFormat.format(certificateMatch.getValidAt()));
    }

    /**
     * Converts the model object with X.509 certificate type into view.
     *
     * @param certificate see {@link X509Certificate}.
     * @return new view object, see {@link CertificateView}.
     */
    public CertificateView get(X509Certificate certificate) {
        CertificateView cv = new CertificateView();
        // toString(16) gives lowercase hex without padding or a 0x prefix; for example, serial 255
        // becomes "ff" and serial 4096 becomes "1000".
        cv.setSerialNumber(certificate.getSerialNumber().toString(16));
        // Subject and issuer names use the provider's string form of the Principal, not a
        // normalised X.500 rendering.
        cv.setSubjectName(certificate.getSubjectDN().getName());
        cv.setValidFrom(dateFormat.format(certificate.getNotBefore()));
        cv.setValidTo(dateFormat.format(certificate.getNotAfter()));
        cv.setIssuerName(certificate.getIssuerDN().getName());
        // Only a present key is converted: the algorithm name is kept and the key's encoded form
        // is stored as Base64. With no key, publicKey stays unset.
        if (certificate.getPublicKey() != null) {
            PublicKeyInfoView pki = new PublicKeyInfoView(certificate.getPublicKey().getAlgorithm(),
                            Base64.toBase64String(certificate.getPublicKey().getEncoded()));
            cv.setPublicKey(pki);
        }
        // The signature algorithm is given by its name here, but the PKCS#10 conversion below
        // gives the dotted OID, so the two views label algorithms differently.
        SignatureInfoView sig = new SignatureInfoView(certificate.getSigAlgName(),
                        Hex.toHexString(certificate.getSignature()));
        cv.setSignature(sig);
        return cv;
    }

    /**
     * Converts the model object with the pkcs10 certificate request type into view.
     *
     * @param certificationRequest see {@link JcaPKCS10CertificationRequest}.
     * @return new view object, see {@link Pkcs10InfoView}.
     * @throws InvalidKeyException if key is invalid.
     * @throws NoSuchAlgorithmException if algorithm not found.
     */
    public Pkcs10InfoView get(JcaPKCS10CertificationRequest certificationRequest) throws InvalidKeyException, NoSuchAlgorithmException {
        // getPublicKey on the request is what can throw the declared key and algorithm exceptions;
        // they propagate to the caller.
        Pkcs10InfoView requestView = new Pkcs10InfoView();
        requestView.setSubjectName(certificationRequest.getSubject().toString());
        // The algorithm is reported as the dotted-decimal OID string of the request's signature
        // AlgorithmIdentifier.
        SignatureInfoView siv = new SignatureInfoView(certificationRequest.getSignatureAlgorithm().getAlgorithm().getId(),
                        Hex.toHexString(certificationRequest.getSignature()));
        requestView.setSignature(siv);
        PublicKeyInfoView pkiv = new PublicKeyInfoView(certificationRequest.getPublicKey().getAlgorithm(),
                        Base64.toBase64String(certificationRequest.getPublicKey().getEncoded()));
        requestView.setPublicKey(pkiv);
        return requestView;
    }

    /**
     * Converts the model object with the x509 certificates array into view.
     *
     * @param certificates array of {@link X509Certificate}.
     * @return new view array object, see {@link CertificateView}.
     */
    public CertificateView[] get(X509Certificate[] certificates) {
        // A null array gives a null result, and an empty array gives an empty one.
        if (certificates == null) {
            return null;
        }
        // The input order is kept, and each element goes through get(X509Certificate), so every
        // element must be non-null.
        List<CertificateView> views = new LinkedList<>();
        for (X509Certificate certificate : certificates) {
            views.add(get(certificate));
        }
        return views.toArray(new CertificateView[0]);
    }

    /**
     * Converts the model object with the pkcs7 information type into view.
     *
     * @param pkcs7Info see {@link Pkcs7Info}.
     * @return new view object, see {@link Pkcs7InfoView}.
     */
    public Pkcs7InfoView get(Pkcs7Info pkcs7Info) {
        // pkcs7Info is iterated directly, so one signer view is built per signer and added to the
        // result in iteration order.
        Pkcs7InfoView pi = new Pkcs7InfoView();
        // The document is optional; without it, documentBase64 stays unset and only the signer
        // data is converted.
        if (pkcs7Info.getDocument() != null) {
            pi.setDocumentBase64(Base64.toBase64String(pkcs7Info.getDocument()));
        }
        for (Pkcs7SignerInfo signerInfo : pkcs7Info) {
            Pkcs7SignerInfoView signerView = new Pkcs7SignerInfoView();
            // The signer's certificate array goes through the array overload, so a missing array
            // gives a null certificate field.
            signerView.setCertificate(get(signerInfo.getCertificate()));
            signerView.setCertificateValidAtSigningTime(signerInfo.isCertificateValidAtSigningTime());
            signerView.setCertificateVerified(signerInfo.isCertificateVerified());
            if (signerInfo.getTrustedCertificate() != null) {
                signerView.setTrustedCertificate(get(signerInfo.getTrustedCertificate()));
            }
            // The digest is required; it is hex-encoded with no null check.
            signerView.setDigest(Hex.toHexString(signerInfo.getDigest()));
            Exception exception = signerInfo.getException();
            if (exception != null) {
                // An exception is shown as "SimpleClassName: message". For example, a
                // SignatureException with message "bad" gives "SignatureException: bad", and a
                // null message gives "SignatureException: null" through string concatenation.
                signerView.setException(exception.getClass().getSimpleName() + ": " + exception.getMessage());
            }
            RevokedStatusInfo revokedInfo = signerInfo.getRevokedStatusInfo();
            if (revokedInfo != null) {
                // Only the revocation time is formatted; the CRL reason is passed to the view as
                // it is.
                signerView.setRevokedStatusInfo(new RevokedStatusInfoView(dateFormat.format(revokedInfo.getRevocationTime()),
                                revokedInfo.getCrlReason())
                );
            }
            signerView.setSignature(Hex.toHexString(signerInfo.getSignature()));
            // The signer id becomes the issuer name's string form plus a hex serial, in the same
            // style as certificate serials.
            signerView.setSignerId(new SignerIdView(signerInfo.getSignerId().getIssuer().toString(), signerInfo.getSignerId().getSerialNumber().toString(16)));
            // Signing time is required here, unlike the status dates below, which are formatted
            // only when present.
            signerView.setSigningTime(dateFormat.format(signerInfo.getSigningTime()));
            if (signerInfo.getOCSPResponse() != null) {
                signerView.setOCSPResponse(Base64.toBase64String(signerInfo.getOCSPResponse()));
            }
            if (signerInfo.getStatusUpdatedAt() != null) {
                signerView.setStatusUpdatedAt(dateFormat.format(signerInfo.getStatusUpdatedAt()));
            }
            if (signerInfo.getStatusNextUpdateAt() != null) {
                signerView.setStatusNextUpdateAt(dateFormat.format(signerInfo.getStatusNextUpdateAt()));
            }
            signerView.setVerified(signerInfo.isVerified());
            // Policy identifiers are handed to the view without conversion.
            signerView.setPolicyIdentifiers(signerInfo.getPolicyIdentifiers());
            // Both timestamp overloads return null for a null argument, so a signer without
            // timestamp data gets a null timeStampInfo.
            signerView.setTimeStampInfo(get(signerInfo.getTimeStampInfo()));
            pi.add(signerView);
        }
        return pi;
    }

    /**
     * Converts the model object with the basic timestamp information type into view.
     *
     * @param timeStampBasicInfo see {@link TimeStampBasicInfo}.
     * @return new view object, see {@link TimeStampBasicInfoView}.
     */
    public TimeStampBasicInfoView get(TimeStampBasicInfo timeStampBasicInfo) {
        // A null input gives a null result, which lets callers pass optional timestamp data
        // straight through.
        if (timeStampBasicInfo == null) {
            return null;
        }
        TimeStampBasicInfoView tsiv = new TimeStampBasicInfoView();
        Exception exception = timeStampBasicInfo.getException();
        if (exception != null) {
            tsiv.setException(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
        // Both algorithms are reported as dotted OID strings, the hash algorithm through its
        // AlgorithmIdentifier.
        tsiv.setHashAlgorithm(timeStampBasicInfo.getHashAlgorithm().getAlgorithm().getId());
        tsiv.setMessageImprintAlgOID(timeStampBasicInfo.getMessageImprintAlgOID().getId());
        tsiv.setMessageImprintDigest(Hex.toHexString(timeStampBasicInfo.getMessageImprintDigest()));
        tsiv.setSerialNumber(timeStampBasicInfo.getSerialNumber().toString(16));
        tsiv.setSignerId(new SignerIdView(timeStampBasicInfo.getSignerId().getIssuer().toString(),
                                          timeStampBasicInfo.getSignerId().getSerialNumber().toString(16)));
        // The time, serial number, signer id and TSA policy must all be set on the model, because
        // each is dereferenced without a check.
        tsiv.setTime(dateFormat.format(timeStampBasicInfo.getTime()));
        tsiv.setTsa(timeStampBasicInfo.getTsa());
        tsiv.setTsaPolicy(timeStampBasicInfo.getTsaPolicy().getId());
        tsiv.setVerified(timeStampBasicInfo.isVerified());
        return tsiv;
    }

    /**
     * Converts the model object with the timestamp information type into view.
     *
     * @param timeStampInfo see {@link TimeStampInfo}.
     * @return new view object, see {@link TimeStampInfoView}.
     */
    public TimeStampInfoView get(TimeStampInfo timeStampInfo) {
        // This method repeats the basic-field mapping instead of calling the basic overload, so a
        // field added to the basic view must be added in both places.
        if (timeStampInfo == null) {
            return null;
        }
        TimeStampInfoView tsiv = new TimeStampInfoView();
        // The certificate array goes through the array overload, so a null array gives a null
        // certificate field.
        tsiv.setCertificate(get(timeStampInfo.getCertificate()));
        tsiv.setCertificateValidAtSigningTime(timeStampInfo.isCertificateValidAtSigningTime());
        tsiv.setCertificateVerified(timeStampInfo.isCertificateVerified());
        if (timeStampInfo.getTrustedCertificate() != null) {
            tsiv.setTrustedCertificate(get(timeStampInfo.getTrustedCertificate()));
        }
        // digestVerified is carried separately from the overall verified flag set at the end.
        tsiv.setDigestVerified(timeStampInfo.isDigestVerified());
        Exception exception = timeStampInfo.getException();
        if (exception != null) {
            tsiv.setException(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
        tsiv.setHashAlgorithm(timeStampInfo.getHashAlgorithm().getAlgorithm().getId());
        tsiv.setMessageImprintAlgOID(timeStampInfo.getMessageImprintAlgOID().getId());
        tsiv.setMessageImprintDigest(Hex.toHexString(timeStampInfo.getMessageImprintDigest()));
        // Revocation details are optional; with them, only the time is formatted and the CRL
        // reason is copied as given.
        RevokedStatusInfo revokedInfo = timeStampInfo.getRevokedStatusInfo();
        if (revokedInfo != null) {
            tsiv.setRevokedStatusInfo(new RevokedStatusInfoView(dateFormat.format(revokedInfo.getRevocationTime()),
                            revokedInfo.getCrlReason()));
        }
        tsiv.setSerialNumber(timeStampInfo.getSerialNumber().toString(16));
        tsiv.setSignerId(new SignerIdView(timeStampInfo.getSignerId().getIssuer().toString(),
                                          timeStampInfo.getSignerId().getSerialNumber().toString(16)));
        tsiv.setTime(dateFormat.format(timeStampInfo.getTime()));
        tsiv.setTsa(timeStampInfo.getTsa());
        tsiv.setTsaPolicy(timeStampInfo.getTsaPolicy().getId());
        // The OCSP response and the two status dates are copied only when present, matching the
        // per-signer handling in the PKCS#7 conversion.
        if (timeStampInfo.getOCSPResponse() != null) {
            tsiv.setOCSPResponse(Base64.toBase64String(timeStampInfo.getOCSPResponse()));
        }
        if (timeStampInfo.getStatusUpdatedAt() != null) {
            tsiv.setStatusUpdatedAt(dateFormat.format(timeStampInfo.getStatusUpdatedAt()));
        }
        if (timeStampInfo.getStatusNextUpdateAt() != null) {
            tsiv.setStatusNextUpdateAt(dateFormat.format(timeStampInfo.getStatusNextUpdateAt()));
        }
        tsiv.setVerified(timeStampInfo.isVerified());
        return tsiv;
    }
}
