package uz.yt.cams.pki.provider;

import org.spongycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.exception.ProviderException;

/**
 * TimeStampToken olib beruvchi providerlar uchun ishlatiladi.
 */
public interface TimeStampTokenProvider {

    /**
     *
     * @param bytes TSA serverga yuboriladigan ma'lumot.
     * @return {@link TimeStampToken}
     * @throws ProviderException vujudga kelgan xatoliklar shuning ichida keladi.
     */
    TimeStampToken get(byte[] bytes) throws ProviderException;
    
}
