/*
 * Supplies trusted certificates from a JKS key store file, reloading the file on every get call so
 * changes to it show up without rebuilding the object. Each stored certificate is re-encoded and
 * converted through the given JCA provider. The result is then filtered by the optional
 * CertificateMatch, using an exact subject name and an inclusive validity window. The static init
 * writes an empty store protected by DEFAULT_PASSWORD, so an instance opening that file must be
 * given the same password.
 */
package uz.yt.cams.pki.provider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * JKS faylidan ishonchli sertifikatlarni olish uchun ishlatiladi.
 */
public class JksTrustedCertificateProvider implements TrustedCertificateProvider {

    private static final String TYPE = "JKS";
    public static final char[] DEFAULT_PASSWORD = "12345678".toCharArray();

    private final Provider provider;
    private final String jksFilePath;
    private final char[] password;

    /**
     * bosh JKS faylini yaratadi.
     * @param jksFilePath faylning to'liq manzili.
     * @throws java.security.KeyStoreException vujudga kelgan xatolik.
     * @throws java.io.IOException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.cert.CertificateException
     */
    public static void init(String jksFilePath) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // load(null, ...) gives an empty in-memory store; FileOutputStream then creates or
        // truncates the file at jksFilePath, so an existing store there is replaced.
        KeyStore jks = KeyStore.getInstance(TYPE);
        jks.load(null, DEFAULT_PASSWORD);
        try (FileOutputStream out = new FileOutputStream(jksFilePath)) {
            jks.store(out, DEFAULT_PASSWORD);
        }
    }

    /**
     * berilgan JKS fayli bilan yaratiladi.
     * @param provider tashqi provayder.
     * @param jksFilePath fayl manzili.
     * @param password fayl paroli.
     */
    public JksTrustedCertificateProvider(Provider provider, String jksFilePath, char[] password) {
        this.provider = provider;
        this.jksFilePath = jksFilePath;
        this.password = password;
    }

    @Override
    public X509Certificate[] get(CertificateMatch certificateMatch) throws ProviderException {
        try {
            List<X509Certificate> result = new LinkedList<>();
            // The store is read from disk on each call; a missing file or wrong password makes
            // load throw, which surfaces as ProviderException.
            KeyStore jks = KeyStore.getInstance(TYPE);
            try (FileInputStream in = new FileInputStream(jksFilePath)) {
                jks.load(in, password);
            }
            // Every alias is visited, whatever kind of entry it holds.
            for (Enumeration<String> enumeration = jks.aliases(); enumeration.hasMoreElements();) {
                Certificate certificate = jks.getCertificate(enumeration.nextElement());
                // getCertificate returns null for aliases that hold no certificate, such as secret
                // key entries, and those are skipped.
                if (certificate != null) {
                    // Round-tripping through a holder yields an X509Certificate built by the
                    // configured provider rather than the one the key store returned.
                    X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certificate.getEncoded());
                    X509Certificate x509Certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(x509CertificateHolder);
                    
                    if (certificateMatch == null) {
                        result.add(x509Certificate);
                        continue;
                    }

                    // Exact string comparison with the subject DN; only the requested name is
                    // trimmed.
                    if (certificateMatch.getX500Name() != null
                            && !x509Certificate.getSubjectDN().getName().equals(certificateMatch.getX500Name().trim()))
                        continue;

                    // Inclusive window: kept only when notBefore <= validAt <= notAfter.
                    if (certificateMatch.getValidAt() != null
                            && ((!x509Certificate.getNotBefore().before(certificateMatch.getValidAt())
                                && !x509Certificate.getNotBefore().equals(certificateMatch.getValidAt()))
                            || (!x509Certificate.getNotAfter().after(certificateMatch.getValidAt())
                                && !x509Certificate.getNotAfter().equals(certificateMatch.getValidAt()))))
                        continue;
                    result.add(x509Certificate);
                }
            }
            // An empty store or no matches gives an empty array, not an exception.
            return result.toArray(new X509Certificate[0]);
        } catch (Throwable e) {
            throw new ProviderException(e);
        }
    }
}
