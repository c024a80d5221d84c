package uz.yt.cams.pki.provider;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.client.TsaClient;
import uz.yt.cams.pki.exception.PKIFailureException;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * default {@link TimeStampToken} olib beruvchi klass.
 */
public class DefaultTimeStampTokenProvider implements TimeStampTokenProvider {

    private final TsaClient client;

    /**
     * TSA rootlari providorisiz yaratadi.
     * @param provider tashqi provayder.
     * @param tsaHostURL tarmoq orqali TSA server manzili.
     */
    public DefaultTimeStampTokenProvider(Provider provider, URL tsaHostURL) {
        // There is no root provider here, so TsaClient is built without TSA trust anchors.
        client = new TsaClient(provider, tsaHostURL);
    }

    /**
     * TSA serverlar rootlarini berilgan providoridan oladi.
     * @param provider tashqi provayder.
     * @param tsaHostURL TSAning tarmoq manzili.
     * @param rootCertificatePovider TSA'larning root sertifikatlari providori.
     */
    public DefaultTimeStampTokenProvider(Provider provider, URL tsaHostURL, TrustedCertificateProvider rootCertificatePovider) {
        // This TsaClient is given the provider of root certificates for the TSA servers.
        client = new TsaClient(provider, tsaHostURL, rootCertificatePovider);
    }

    /**
     * @param data TSA serverga yuboriladigan ma'lumot.
     * @return {@link TimeStampToken}
     * @throws ProviderException vujudga kelgan xatoliklar shuning ichida keladi.
     */
    @Override
    public TimeStampToken get(byte[] data) throws ProviderException {
        try {
            // This always uses the OzDST1106 variant of the client. Any of the nine checked
            // failures below reaches the caller only as ProviderException, with the original as
            // its cause.
            return client.getTimeStampTokenWithOzDST1106(data);
        } catch (NoSuchAlgorithmException
                | IOException
                | TSPException
                | PKIFailureException
                | SignatureException
                | CertificateException
                | InvalidKeyException
                | NoSuchProviderException
                | OperatorCreationException ex) {
            throw new ProviderException(ex);
        }
    }
}
