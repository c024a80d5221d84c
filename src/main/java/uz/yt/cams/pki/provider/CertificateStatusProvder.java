package uz.yt.cams.pki.provider;

import java.math.BigInteger;
import java.util.List;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.ocsp.BasicOCSPResp;

import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * Sertifikat OCSP orqali tekshirish uchun ishlatiladi.
 */
public interface CertificateStatusProvder {

    /**
     * OCSP so'rovini jo'natadi.
     * @param issuer
     * @param serialNumbers
     * @param ocspUrl
     * @return
     * @throws ProviderException
     */
    BasicOCSPResp check(
            X509CertificateHolder issuer,
            BigInteger[] serialNumbers,
            String ocspUrl
    ) throws ProviderException;

    /**
     * Returns nothing. The status, the raw response and any failure are written onto the given
     * object instead.
     */
    void check(CertificateIdInfo certificateIdInfo);

    /**
     * Same as the single form, applied to every element. Failures stay per element and are not
     * thrown.
     */
    void check(List<CertificateIdInfo> certificateIdInfos);
}
