package uz.yt.cams.pki.provider;

import java.security.cert.X509Certificate;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * Ishonchli sertifikatlarni olib beruvchi providerlar uchun ishlatiladi.
 */
public interface TrustedCertificateProvider {

    /**
     *
     * @param certificateMatch qidiruv shartlari, null bo'lsa barcha sertifikatlar.
     * @return shartlarga mos sertifikatlar.
     * @throws ProviderException vujudga kelgan xatoliklar shuning ichida keladi.
     */
    X509Certificate[] get(CertificateMatch certificateMatch) throws ProviderException;
}
