/*
 * Application object that, on start, builds the cryptographic provider, puts the application
 * context in a static field and installs a default font. It serves shared state to the app:
 * passwords kept in memory by serial number, API keys checked against an embedded certificate and
 * cached once valid, and a site list stored as JSON in the private file sites.json. getSiteInfo
 * reads the cached list, so loadSites or saveSites must run before it.
 */
package uz.yt.eimzo;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.provider.yt.YTProvider;
import org.spongycastle.util.encoders.Hex;

import uz.yt.eimzo.dto.Site;
import uz.yt.eimzo.dto.SiteList;

/**
 * Класс App, расширяющий класс Application
 */
public class App extends Application {

    /**
     * Hex text of an encoded X.509 certificate; validSignature decodes and parses it on every call
     * and verifies against its public key.
     */
    public final static String VERIFY_CERTIFICATE = "308202A030820248A003020102020456A0BE25300F060B2A865C030F01010202020205003081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C085954434150495753301E170D3136303132313131313834395A170D3439303132313131313834395A3081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C0859544341504957533060301906092A865C030F01010201300C060A2A865C030F01010201010343000440BD8CA7EF42E6272B40CD5D49BC19E15DAD176F4ED254EA1DC228B6BE1A37C729499786478E1D06C0CBC33351F7D233A5EF1A4B0B2A33130D27D1793AD20114BEA3243022300B0603551D0F04040302078030130603551D25040C300A06082B06010505070303300F060B2A865C030F0101020202020500034100BB066B758927779277960EBEC582DFE4B05AADBFB3E2BBC2832C162B3D2A28A43F9D69F7563036F4EA118F7A74A6228CB98C91214443E532323F25747C7F546A";

    public static Context context;

    /**
     * Created in onCreate and passed explicitly to every certificate, digest and signature lookup
     * below.
     */
    private Provider provider;
    /**
     * Maps each package name to the API key that last passed validSignature; failed checks are
     * never stored.
     */
    private final Map<String, String> verifiedApplications = new HashMap<>();
    /**
     * Held only in memory, keyed by serial number.
     */
    private final Map<String, String> savedPasswords = new HashMap<>();
    /**
     * One builder serves both reading and writing of sites.json, so both sides use the same date
     * pattern.
     */
    private final GsonBuilder gsonBuilder = new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy.MM.dd HH:mm:ss").setPrettyPrinting();
    /**
     * Null until loadSites or saveSites has run.
     */
    private SiteList siteList;

    @Override
    public void onCreate() {
        super.onCreate();
        provider = new BouncyCastleProvider();
        YTProvider.configure((BouncyCastleProvider) provider);
        context = getApplicationContext();
        // Every inflated view gets Roboto Regular as its default font unless its fontPath
        // attribute names another.
        ViewPump.init(ViewPump
                .builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/Roboto-Regular.ttf").setFontAttrId(R.attr.fontPath).build())).build());
    }

    /**
     * Функция для получение провайдера
     */
    public Provider getProvider() {
        return provider;
    }

    /**
     * Функция для получения пароля
     */
    public String getPassword(String serialNumber) {
        // Null for a serial number that was never saved or has already been erased.
        return savedPasswords.get(serialNumber);
    }

    /**
     * Функция для сохранения пароля
     */
    public void savePassword(String serialNumber, String password) {
        savedPasswords.put(serialNumber, password);
    }


    /**
     * Функция для удаления пароля
     */
    public void erasePassword(String serialNumber) {
        // Erasing an unknown serial number does nothing.
        if (savedPasswords.containsKey(serialNumber)) {
            savedPasswords.remove(serialNumber);

        }
    }

    /**
     * Функция для проверки валидности подписи
     */
    public boolean validSignature(byte[] bytes, String signatureHex) {
        try {
            // Any failure from here on, such as malformed hex, an unknown algorithm name or a
            // badly encoded signature, ends in the catch and yields false.
            X509CertificateHolder holder = new X509CertificateHolder(Hex.decode(VERIFY_CERTIFICATE));
            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
            MessageDigest digest = MessageDigest.getInstance("OZDST-1106-2009-2-A", provider);
            digest.update(bytes, 0, bytes.length);
            byte[] hash = digest.digest();

            Signature verifier = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(certificate.getPublicKey().getAlgorithm()), provider);
            verifier.initVerify(certificate.getPublicKey());
            // The verifier is fed the digest of the bytes, not the bytes themselves, so the
            // signature must have been made over that digest.
            verifier.update(hash);
            return verifier.verify(Hex.decode(signatureHex));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Функция для проверки валидность ключа API
     */
    public boolean validApiKey(String packageName, String apiKey) {
        // Verification is skipped only when the cached key for this package equals apiKey. For
        // example, cached "a" with apiKey "b" is checked again, and a valid "b" replaces "a".
        if (!verifiedApplications.containsKey(packageName) || verifiedApplications.get(packageName) == null || !verifiedApplications.get(packageName).equals(apiKey)) {
            // String.getBytes uses the platform default charset.
            boolean isValid = validSignature(packageName.getBytes(), apiKey);
            if (isValid) {
                verifiedApplications.put(packageName, apiKey);
            }
            return isValid;
        } else {
            return true;
        }
    }

    /**
     * Функция для получение данных по сайту
     */
    public Site getSiteInfo(String siteId) {
        // Fails with NullPointerException while siteList is still null.
        return siteList.get(siteId);
    }

    /**
     * Функция загрузки списка сайтов
     */
    public SiteList loadSites() {
        SiteList sites = new SiteList();
        Gson gson = gsonBuilder.create();
        // A missing, empty or unreadable file leaves the empty list created above.
        try (Reader inputStreamReader = new InputStreamReader(openFileInput("sites.json"))) {
            SiteList read = gson.fromJson(inputStreamReader, SiteList.class);
            if (read != null)
                sites = read;
        } catch (final Throwable e) {
            Log.e("open_file", e.getMessage(), e);
        }
        // The cache is replaced even when reading failed, in which case it holds the empty list.
        siteList = sites;
        return sites;
    }

    /**
     * Функция для сохранения данных по сайтам
     */
    public void saveSites(SiteList siteList) {
        // Clears the live and upgrade flags on the caller's own Site objects before writing, so
        // the written list has both flags false.
        for (Site site : siteList.values()) {
            site.setLive(false);
            site.setUpgrade(false);
        }
        Gson gson = gsonBuilder.create();
        try (Writer writer = new OutputStreamWriter(openFileOutput("sites.json", Context.MODE_PRIVATE))) {
            gson.toJson(siteList, writer);
            writer.flush();
        } catch (final Throwable e) {
            Log.e("write_file", e.getMessage(), e);
        }
        // Runs even when writing failed, so the cache can differ from the file.
        this.siteList = siteList;
    }

    /**
     * Финкция для cоздание Gson
     */
    public Gson createGson() {
        return gsonBuilder.create();
    }

}
