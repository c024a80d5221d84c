/*
 * Runs the app's network jobs against a local HTTP server from SiteServerStandIn. The server
 * starts before each test on the port of the eimzo.server URL and stops after it. Each test writes
 * the site files the server serves, starts the app through AppHarness and signs, where needed,
 * with the alg2 test key. Checks read the update toasts and stored sites.json, the dialogs after a
 * simulated QR scan, and the server's last JSON answer and the page the app opens after a deep
 * link.
 */
package uz.yt.eimzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.Intents;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteServerStandIn;
import uz.yt.cams.pki.TestPki;
import uz.yt.eimzo.activity.MainActivity;
import uz.yt.eimzo.activity.ScannerActivity;
import uz.yt.eimzo.dto.Site;
import uz.yt.eimzo.dto.SiteList;

/**
 * The app's network jobs (site list update, QR signing, deep link) against the site server stand-in,
 * started on the port of eimzo.server (the pom points every test run at this machine); the keys are
 * the three test PFX files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.DataDirectory.class, AppHarness.PostingResultReceiver.class})
public class NetworkJobsTest {

    @ClassRule
    public static final TestRule PROVIDER = AppHarness.keepProvider();

    // The server's base URL; its port is where the server listens, and its text builds the
    // expected postUrl and authorize page.
    static final String SERVER = System.getProperty("eimzo.server");
    static final File SITES = new File("target/test-sites").getAbsoluteFile();
    // 64 hex digits, a 32-byte hash sent in QR codes and deep links and expected back in the
    // answers.
    static final String HASH = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // sites() with no ids writes an empty sites.list, so no site is served until a test adds
        // some.
        AppHarness.placeTestKeys();
        sites();
        server = SiteServerStandIn.start(URI.create(SERVER).getPort(), TestPki.PROVIDER, SITES);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * The stand-in's sites.list names these sites (signature 0102, which the app's check refuses), each with its json.
     */
    private static void sites(String... ids) throws Exception {
        // Only the listed ids get json written. A json left by an earlier call stays on disk but
        // is no longer named in sites.list.
        SITES.mkdirs();
        StringBuilder list = new StringBuilder();
        for (String id : ids) {
            // Every site gets the same signature text, 0102, which the app's check refuses, so
            // each is stored flagged as a bad signature.
            list.append(id).append("=0102\n");
            // Each site has the domain id.test and posts to /upload on this same server.
            Files.writeString(new File(SITES, id + ".json").toPath(), "{\"domainName\": \"" + id + ".test\", \"postUrl\": \"" + SERVER + "/upload\"}");
        }
        Files.writeString(new File(SITES, "sites.list").toPath(), list);
    }

    private static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void siteListUpdate() throws Exception {
        sites("one", "two", "three");
        // Writing zero bytes to the app's private sites.json starts the test with no stored sites.
        app().openFileOutput("sites.json", 0).close(); // an empty sites.json holds no sites
        AppHarness.start(AppHarness.launcher());
        // onCreate and the granted permissions each start an update
        assertTrue(ShadowToast.showedToast("Sites: added: 3, bad signature: 3, total: 0"));
        // Sites with bad signatures are still stored, each one flagged, so loadSites returns all
        // three ids.
        SiteList stored = app().loadSites();
        assertEquals(Set.of("one", "two", "three"), stored.keySet());
        for (Site site : stored.values())
            assertTrue(site.getId(), site.isBadSignature());

        // With two ids left on the server, the next launch reports one removed and keeps the other
        // two, still flagged.
        sites("one", "three");
        AppHarness.start(AppHarness.launcher());
        assertEquals("Sites: removed: 1, bad signature: 2, total: 0", ShadowToast.getTextOfLatestToast());
        assertEquals(Set.of("one", "three"), app().loadSites().keySet());
    }

    @Test
    public void qrSigning() throws Exception {
        sites("good", "bad");
        // sites.json as an earlier update left it, when the good site's signature checked
        SiteList stored = new SiteList();
        for (String id : new String[]{"good", "bad"}) {
            Site site = new Site();
            site.setId(id);
            site.setSignature("0102");
            site.setDomainName(id + ".test");
            site.setPostUrl(SERVER + "/upload");
            site.setBadSignature(id.equals("bad"));
            stored.put(id, site);
        }
        app().saveSites(stored);
        MainActivity activity = AppHarness.start(AppHarness.launcher());
        // OK with no request to answer starts ScannerActivity for a result. The test keeps that
        // request intent so scans can be fed back through it.
        AppHarness.ok(activity, MainActivityTest.ALG2_KEY, AppHarness.PASSWORD, false);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());

        // The QR text is four fields split by |: site id, document number, hash and one more
        // value.
        scan(activity, scan, "good|42|" + HASH + "|7");
        assertEquals("Sign the document hash " + HASH + " and send the signature to good.test?", AppHarness.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // run lets the signing finish and post its result. The answer dialog holds the signer
        // serial, subject and hash that the server reported as verified.
        AppHarness.run();
        String answer = AppHarness.dialogMessage();
        assertTrue(answer, answer.matches("The signature was accepted: document 42: the signature of serial [0-9a-f]+ \\(CN=KARIMOVA NODIRA,.*\\) over hash " + HASH + " verified"));

        // An id missing from the stored list is refused with its own message, and so is a stored
        // site flagged bad; neither reaches a confirmation.
        scan(activity, scan, "other|43|" + HASH + "|7");
        assertEquals("The site is not registered.", AppHarness.dialogMessage());
        scan(activity, scan, "bad|44|" + HASH + "|7");
        assertEquals("The signature of the site is not valid.", AppHarness.dialogMessage());
    }

    /**
     * ScannerActivity, started by the activity's request, reads qr from the camera's result; its result goes back.
     */
    private static void scan(Activity activity, Intent request, String qr) throws Exception {
        // With checkActivities on, starting an activity that no component resolves throws, so the
        // scanner's camera request must resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, request).setup().get();
        ShadowActivity camera = shadowOf(scanner);
        // The camera activity started by ScannerActivity is answered with RESULT_OK and the QR
        // text under the ZXing scan result key.
        camera.receiveResult(camera.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, qr));
        // ScannerActivity's result code and intent go back to the main activity under the original
        // request, as Android returns a result to its caller.
        shadowOf(activity).receiveResult(request, camera.getResultCode(), camera.getResultIntent());
        AppHarness.run();
    }

    @Test
    public void deepLink() throws Exception {
        String back = "https://site.test/back?to=1";
        // With action_code 1, the server's answer data becomes the ukey of the authorize page the
        // app opens. The redirect URL, encoded once in the link, must appear encoded the same way
        // there.
        Activity signIn = deepLink("action_code=1&redirect_url=" + Uri.encode(back) + "&hash=" + HASH);
        // lastAnswer is a static field cleared by deepLink before each start, so it holds only
        // this link's answer.
        JsonObject answer = JsonParser.parseString(SiteServerStandIn.lastAnswer).getAsJsonObject();
        assertTrue(answer.toString(), answer.get("success").getAsBoolean());
        Intent page = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(SERVER + "/dl/authorize?ukey=" + answer.get("data").getAsString() + "&redirect_url=" + Uri.encode(back)), page.getData());

        // With action_code 2, the answer data names the user, the hash and the signer's subject,
        // and the app shows it in a dialog.
        Activity doc = deepLink("action_code=2&user_id=777&hash=" + HASH);
        answer = JsonParser.parseString(SiteServerStandIn.lastAnswer).getAsJsonObject();
        assertTrue(answer.toString(), answer.get("success").getAsBoolean());
        assertTrue(answer.toString(), answer.get("data").getAsString().matches("user 777: the signature over hash " + HASH + " of CN=KARIMOVA NODIRA,.* verified"));
        // the answer is shown and the screen is usable again, also when the web service can't be reached
        assertEquals("The signature was accepted: " + answer.get("data").getAsString(), AppHarness.dialogMessage());
        assertTrue(doc.findViewById(R.id.btn_ok).isEnabled());
        // With the server stopped, the same link ends in an "Error" toast, and OK is enabled again
        // so the user can retry.
        server.stop(0);
        doc = deepLink("action_code=2&user_id=777&hash=" + HASH);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertTrue(doc.findViewById(R.id.btn_ok).isEnabled());
    }

    /**
     * The deep link as a browser opens it; signed with the alg2 key once the web service has answered.
     */
    private static Activity deepLink(String query) throws Exception {
        // Clears the previous answer so a link that reaches no server leaves it null.
        SiteServerStandIn.lastAnswer = null;
        Activity activity = AppHarness.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://my.soliq.uz/dl?" + query)));
        AppHarness.ok(activity, MainActivityTest.ALG2_KEY, AppHarness.PASSWORD, false);
        // awaitCalls polls OkHttp's dispatcher until no call is running, then drains the main
        // looper so the callbacks reach the activity.
        AppHarness.awaitCalls();
        return activity;
    }
}
