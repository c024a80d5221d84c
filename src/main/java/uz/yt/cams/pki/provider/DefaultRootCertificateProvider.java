/*
 * Filters a fixed in-memory array of trusted certificates against an optional CertificateMatch,
 * returning a new array of those that pass every criterion that is set.
 */
package uz.yt.cams.pki.provider;

import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * default root sertifikatlar providori.
 */
public class DefaultRootCertificateProvider implements TrustedCertificateProvider {

    /**
     * The array passed to the constructor is kept as the same reference and read on every get
     * call.
     */
    private final X509Certificate[] rootCertificates;

    /**
     *
     * @param rootCertificates default tashqi sertifikatlar.
     */
    public DefaultRootCertificateProvider(X509Certificate[] rootCertificates) {
        this.rootCertificates = rootCertificates;
    }

    @Override
    public X509Certificate[] get(CertificateMatch certificateMatch) throws ProviderException {
        try {
            List<X509Certificate> result = new LinkedList<>();
            for (X509Certificate certificate : rootCertificates) {
                // A null match returns every certificate in array order.
                if (certificateMatch == null) {
                    result.add(certificate);
                    continue;
                }
                
                // Subject names must match exactly as strings; only the requested name is trimmed,
                // so different spacing or attribute order in the DN fails the match.
                if (certificateMatch.getX500Name() != null
                        && !certificate.getSubjectDN().getName().equals(certificateMatch.getX500Name().trim()))
                    continue;
                
                // Keeps a certificate only when notBefore <= validAt <= notAfter, both bounds
                // inclusive; e.g. validAt equal to notAfter passes, one millisecond later is
                // skipped.
                if (certificateMatch.getValidAt() != null
                        && ((!certificate.getNotBefore().before(certificateMatch.getValidAt())
                            && !certificate.getNotBefore().equals(certificateMatch.getValidAt()))
                        || (!certificate.getNotAfter().after(certificateMatch.getValidAt())
                            && !certificate.getNotAfter().equals(certificateMatch.getValidAt()))))
                    continue;
                result.add(certificate);
            }
            return result.toArray(new X509Certificate[0]);
        } catch (Throwable e) {
            throw new ProviderException(e);
        }
    }
}
