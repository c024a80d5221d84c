package uz.yt.eimzo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import uz.yt.cams.pki.TestPki;
import uz.yt.eimzo.adapter.CertificateItemAdapter;
import uz.yt.eimzo.network.ApiClient;

/**
 * Test PFX files, and the host side of running the app under Robolectric: Android's data directory
 * on a host folder, started IntentServices run on their worker threads, the main looper driven.
 */
public class AppHarness {

    public static final String PASSWORD = "secret";
    /** Android's data directory; the app scans its subfolders for PFX files. */
    public static final File DATA = new File("target/android-data").getAbsoluteFile();
    /** The storage folder the keys are put in: a DSKEYS folder under a subfolder of DATA. */
    public static final File KEYS = new File(DATA, "media/DSKEYS");

    private static final long DAY = 86400000L;

    private static List<File> testPfx;

    static {
        // Retrofit answers calls on Android's main looper only where java.vm.name is Dalvik
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        new Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
    }

    /**
     * Environment.getDataDirectory() on DATA.
     */
    @Implements(Environment.class)
    public static class DataDirectory extends ShadowEnvironment {
        @Implementation
        protected static File getDataDirectory() {
            return DATA;
        }
    }

    /**
     * Android's ResultReceiver, which posts each result to its handler (Robolectric's shadow calls
     * the receiver at once, on the sending thread).
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
    }

    /**
     * App.onCreate installs its provider as "SC" in java.security.Security, which every test in this
     * JVM shares; as a class rule this puts back the one installed before the class ran.
     */
    public static TestRule keepProvider() {
        return new ExternalResource() {
            private Provider before;

            @Override
            protected void before() {
                before = Security.getProvider("SC");
            }

            @Override
            protected void after() {
                Security.removeProvider("SC");
                if (before != null)
                    Security.addProvider(before);
            }
        };
    }

    /**
     * Makes an alg1 key, an alg2 key and an expired alg2 key in dir, each in a PFX file under
     * PASSWORD with the chain signer, CA, root.
     */
    public static List<File> makePfx(File dir) throws Exception {
        long now = System.currentTimeMillis();
        TestPki pki1 = new TestPki(DefaultAlgParams.KEY_ALG_1);
        TestPki pki2 = new TestPki(DefaultAlgParams.KEY_ALG_2);
        List<File> files = new ArrayList<>();
        files.add(pfx(new File(dir, "alg1.pfx"), pki1, "CN=ALIMOV ANVAR, O=TEST MChJ, UID=123456789", now - DAY, now + 365 * DAY));
        files.add(pfx(new File(dir, "alg2.pfx"), pki2, "CN=KARIMOVA NODIRA, O=SINOV AJ, 1.2.860.3.16.1.1=987654321", now - DAY, now + 365 * DAY));
        files.add(pfx(new File(dir, "expired.pfx"), pki2, "CN=ESKI KALIT, O=SINOV AJ, UID=555555555", now - 400 * DAY, now - 35 * DAY));
        return files;
    }

    private static File pfx(File file, TestPki pki, String subject, long from, long to) throws Exception {
        KeyPair keys = TestPki.keyPair(pki.keyAlg);
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(TestPki.PROVIDER).getCertificate(
                new JcaX509v3CertificateBuilder(pki.ca, new BigInteger(63, new SecureRandom()), new Date(from), new Date(to),
                        new X500Name(subject), keys.getPublic())
                        .build(new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(pki.keyAlg)).setProvider(TestPki.PROVIDER).build(pki.caKey)));
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String alias = subject + ", SERIALNUMBER=" + cert.getSerialNumber().toString(16)
                + ", VALIDFROM=" + format.format(cert.getNotBefore()) + ", VALIDTO=" + format.format(cert.getNotAfter());
        KeyStore store = KeyStore.getInstance("PKCS12", TestPki.PROVIDER);
        store.load(null, null);
        store.setKeyEntry(alias, keys.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{cert, pki.ca, pki.root});
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
        return file;
    }

    /**
     * Empties KEYS and copies the given PFX files into it.
     */
    public static void placeKeys(List<File> pfx) throws Exception {
        KEYS.mkdirs();
        for (File old : KEYS.listFiles())
            old.delete();
        for (File f : pfx)
            Files.copy(f.toPath(), new File(KEYS, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Places the three test keys of makePfx (made once per run) in KEYS.
     */
    public static void placeTestKeys() throws Exception {
        if (testPfx == null)
            testPfx = makePfx(new File("target/test-pfx"));
        placeKeys(testPfx);
    }

    /**
     * The intent Android's launcher starts the app with.
     */
    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Starts the activity the intent resolves to as Android does, grants the permissions it asks
     * for and runs what that starts.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        String type = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(type), intent).setup().get();
        run();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) { // the user grants what the app asks for
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            run();
        }
        return activity;
    }

    /**
     * Chooses the key, types the password, ticks "remember" as asked and presses OK.
     */
    public static void ok(Activity activity, String key, String password, boolean remember) throws Exception {
        choose((Spinner) activity.findViewById(R.id.sp_keys), key);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.cb_remember)).setChecked(remember);
        activity.findViewById(R.id.btn_ok).performClick();
        run();
    }

    /**
     * Waits for the web service calls made through ApiClient, then runs their answers on the main looper.
     */
    public static void awaitCalls() throws Exception {
        Dispatcher calls = ((OkHttpClient) ReflectionHelpers.getStaticField(ApiClient.class, "client")).dispatcher();
        while (calls.runningCallsCount() > 0)
            Thread.sleep(20);
        run();
    }

    /**
     * The message of the dialog shown last.
     */
    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Runs the main looper and hands every started service intent to its IntentService as Android
     * would (create, start command, onHandleIntent on the worker thread, destroy), until none is left.
     */
    @SuppressWarnings("unchecked")
    public static void run() throws Exception {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null)
                return;
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends IntentService> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            service.destroy();
        }
    }

    /**
     * The texts of the visible views in v's tree, one line per view that holds text.
     */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /**
     * The spinner's rows as its drop-down shows them, one line of texts per key.
     */
    public static List<String> rows(Spinner spinner) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            rows.add(texts(spinner.getAdapter().getDropDownView(i, null, spinner)).trim().replace('\n', ' '));
        }
        return rows;
    }

    /**
     * Selects the row of the key whose name is cn, as a user picks it from the drop-down.
     */
    public static void choose(Spinner spinner, String cn) throws Exception {
        CertificateItemAdapter adapter = (CertificateItemAdapter) spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (cn.equals(adapter.getItem(i).getCommonName()))
                spinner.setSelection(i);
        run();
    }
}
