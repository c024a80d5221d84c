/*
 * Builds and then validates a PKIX certification path for one X509 certificate, using the supplied
 * provider for the CertStore, builder and validator. buildCertPath gathers candidate certificates
 * from the caller's list plus the trusted certificates and turns every trusted certificate into a
 * trust anchor. It stores both the builder parameters and the build result in fields.
 * validateCertPath reuses those two fields, so it must be called after a successful buildCertPath
 * on the same instance. Each build overwrites that shared state.
 */
package uz.yt.cams.pki;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.CertificatePathBuildException;
import uz.yt.cams.pki.exception.CertificatePathValidationException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

public class CertificatePathBuilderValidator {
    private final Provider provider;
    private final TrustedCertificateProvider trustedCertificateProvider;

    /**
     * Both are written by buildCertPath and read by validateCertPath; before any build they are
     * null.
     */
    private PKIXCertPathBuilderResult certPathBuilderResult;
    private PKIXParameters parameters;

    public final static String ALG_NAME = "PKIX";

    public CertificatePathBuilderValidator(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    /**
     * The catch covers the whole body, so every failure is rethrown wrapped in
     * CertificatePathBuildException. That includes a build that finds no path and the
     * null-provider exception thrown inside the try, which is wrapped a second time.
     */
    public PKIXCertPathBuilderResult buildCertPath(X509Certificate x509Cert, List<X509Certificate> pkcs7Certs, Date validationDate) throws CertificatePathBuildException {
        try {
            if (trustedCertificateProvider == null)
                throw new CertificatePathBuildException("TRUSTED CERTIFICATE PROVIDER IS NULL");

            // prepare target constraints - the certificate to be filled in certification path
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(x509Cert);

            // add the generic certificate storages for certification path checking
            // first - add provided certificates
            List<Object> storeLst = new LinkedList<Object>();
            // pkcs7Certs must be non-null; addAll throws otherwise, and that surfaces as a build
            // exception.
            storeLst.addAll(pkcs7Certs);

            // second - find the trusted certificates and add them to end stores lists
            CertificateMatch certificateMatch = new CertificateMatch(null, validationDate);

            Set<TrustAnchor> trustAnchors = new LinkedHashSet<TrustAnchor>();

            Collection<X509Certificate> localCertificates = java.util.Arrays.asList(trustedCertificateProvider.get(certificateMatch));

            // Each trusted certificate becomes an anchor with no name constraints. It is also
            // added to the store unless the caller's list already holds it, so the builder can use
            // it as a path element.
            for (X509Certificate localCertificate : localCertificates) {
                trustAnchors.add(new TrustAnchor(localCertificate, null));
                // add certificates in any case!
                if (!storeLst.contains(localCertificate))
                    storeLst.add(localCertificate);
            }

            CertStore certStore = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(storeLst), provider);

            parameters = new PKIXBuilderParameters(trustAnchors, target);
            parameters.addCertStore(certStore);
            parameters.setDate(validationDate);
            // Revocation checking is off, so neither building nor the later validation consults
            // CRLs or OCSP.
            parameters.setRevocationEnabled(false);

            // mark the critical extended key usage extension as handled
            parameters.setCertPathCheckers(Collections.<PKIXCertPathChecker>singletonList(new PKIXCertPathCheckerExt()));

            // The builder is found by the PKIX name in the given provider, so that provider must
            // offer a PKIX CertPathBuilder.
            CertPathBuilder buillder = CertPathBuilder.getInstance(CertificatePathBuilderValidator.ALG_NAME, provider);

            // The cast relies on the PKIX builder returning a PKIXCertPathBuilderResult.
            certPathBuilderResult = (PKIXCertPathBuilderResult) buillder.build(parameters);
        } catch (Throwable e) {
            throw new CertificatePathBuildException(e);
        }

        return certPathBuilderResult;
    }

    // validates the certificate chain
    public PKIXCertPathValidatorResult validateCertPath() throws CertificatePathValidationException {
        PKIXCertPathValidatorResult pkixCertPathValidatorResult = null;
        try {
            CertPathValidator certPathValidator = CertPathValidator.getInstance(CertificatePathBuilderValidator.ALG_NAME, provider);

            // Validates the built path with the same parameters, so the same anchors, date,
            // disabled revocation and extension checker apply. If no build has run, the resulting
            // NullPointerException is wrapped like any other failure.
            pkixCertPathValidatorResult = (PKIXCertPathValidatorResult) certPathValidator.validate(certPathBuilderResult.getCertPath(), parameters);
        } catch (Throwable e) {
            throw new CertificatePathValidationException(e);
        }
        return pkixCertPathValidatorResult;
    }

    /**
     * Path checker whose only job is to drop one critical extension OID from the unresolved set
     * for every certificate, so the PKIX algorithm does not reject a certificate for carrying it.
     * The extension's content is not inspected, and init keeps no state.
     */
    class PKIXCertPathCheckerExt extends PKIXCertPathChecker {
        Set supportedExtensions = Collections.singleton("2.5.29.37");

        @Override
        public void init(boolean forward) throws CertPathValidatorException {
        }

        /**
         * Returning true lets the checker run when certificates are processed in forward order, as
         * during path building.
         */
        @Override
        public boolean isForwardCheckingSupported() {
            return true;
        }

        @Override
        public Set<String> getSupportedExtensions() {
            return supportedExtensions;
        }

        @Override
        public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
            // unresolvedCritExts may be null, hence the guard; remove does nothing when the OID is
            // absent.
            if(unresolvedCritExts != null)
                unresolvedCritExts.remove("2.5.29.37");
        }
    }
}
