/*
 * Drives MainActivity as the target of another app's request, on an offline device with the three
 * test keys in place. Each test builds the activity from a request intent, and AppHarness.run
 * drains the looper and any started IntentService. The test then fills the key form and reads the
 * result code and extras. Signed output is checked separately with DocumentVerifier on the app's
 * own provider. The cases are a new signature with password errors and remembering, a second
 * signer, a timestamp attached to one chosen signer, a refused caller and a cancel.
 */
package uz.yt.eimzo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.URL;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;

import stubs.TsaStandIn;
import uz.yt.cams.pki.DocumentVerifier;
import uz.yt.cams.pki.TestPki;
import uz.yt.cams.pki.client.TsaClient;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.eimzo.activity.MainActivity;

/**
 * MainActivity started by another app (sign, append, attach a timestamp) and its refusals, driven
 * as a user drives it; the device is offline, the keys are the three test PFX files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.DataDirectory.class, AppHarness.PostingResultReceiver.class})
public class MainActivityTest {

    // Restores the "SC" security provider after the class, since the app installs its own.
    @ClassRule
    public static final TestRule PROVIDER = AppHarness.keepProvider();

    static final byte[] MESSAGE = "message to sign".getBytes();
    // Keys are chosen by the common names makePfx gives them: ALIMOV ANVAR is the alg1 key,
    // KARIMOVA NODIRA the alg2 key.
    static final String ALG1_KEY = "ALIMOV ANVAR";
    static final String ALG2_KEY = "KARIMOVA NODIRA";

    @Before
    public void device() throws Exception {
        // Runs before every test. The cached PFX set is copied into the emptied key folder, and
        // every permission the app uses is granted so no request is shown.
        AppHarness.placeTestKeys();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        // offline, so no site list update starts
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null network info for both mobile and Wi-Fi leaves the connectivity manager with no
        // network to report.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    // The calling package must be set before setup, because setup runs onCreate, which reads the
    // request and can refuse it at once; null leaves the caller unset.
    private static MainActivity start(Intent request, String caller) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, request);
        if (caller != null)
            shadowOf(controller.get()).setCallingPackage(caller);
        controller.setup();
        AppHarness.run();
        return controller.get();
    }

    // Signs with the test password and remember unticked, checks RESULT_OK, and returns the result
    // intent for its extras.
    private static Intent sign(Intent request, String key) throws Exception {
        MainActivity activity = start(request, null);
        AppHarness.ok(activity, key, AppHarness.PASSWORD, false);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static Pkcs7Info verify(byte[] pkcs7, int signers) throws Exception {
        // No root certificate provider is given. The assertions cover the document carried inside
        // the PKCS#7, the signer count and each signer's isVerified flag.
        Pkcs7Info info = new DocumentVerifier(((App) RuntimeEnvironment.getApplication()).getProvider(), null).verifyPkcs7Attached(pkcs7);
        assertArrayEquals(MESSAGE, info.getDocument());
        assertEquals(signers, info.size());
        for (Pkcs7SignerInfo signer : info)
            assertTrue(signer.isVerified());
        return info;
    }

    @Test
    public void signMessage() throws Exception {
        MainActivity activity = start(new Intent().putExtra("message", MESSAGE), null);
        // An empty password is refused with a toast, and a wrong one with a dialog. That dialog is
        // dismissed so the next dialogMessage reads a new one.
        AppHarness.ok(activity, ALG1_KEY, "", false);
        assertEquals("Enter the password.", ShadowToast.getTextOfLatestToast());
        AppHarness.ok(activity, ALG1_KEY, "wrong", false);
        assertEquals("Wrong password.", AppHarness.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // This third attempt succeeds with remember ticked, which the second start below relies
        // on.
        AppHarness.ok(activity, ALG1_KEY, AppHarness.PASSWORD, true);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Pkcs7SignerInfo signer = verify(result.getByteArrayExtra("pkcs7"), 1).get(0);
        // serial_number is the signer certificate's serial in lowercase hex, as
        // BigInteger.toString(16) writes it; signature holds that signer's raw signature bytes.
        assertEquals(signer.getSignerId().getSerialNumber().toString(16), result.getStringExtra("serial_number"));
        assertTrue(result.getStringExtra("subject_name"), result.getStringExtra("subject_name").contains("CN=ALIMOV ANVAR"));
        assertArrayEquals(signer.getSignature(), result.getByteArrayExtra("signature"));

        // remembered: choosing the key again fills the password in
        MainActivity again = start(new Intent().putExtra("message", MESSAGE), null);
        // Only choosing the key is done here; the password and the ticked checkbox come from what
        // the earlier run remembered.
        AppHarness.choose((Spinner) again.findViewById(R.id.sp_keys), ALG1_KEY);
        assertEquals(AppHarness.PASSWORD, ((TextView) again.findViewById(R.id.et_password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_remember)).isChecked());
    }

    @Test
    public void appendAndAttachTimeStamp() throws Exception {
        byte[] first = sign(new Intent().putExtra("message", MESSAGE), ALG1_KEY).getByteArrayExtra("pkcs7");
        // The append request has no message extra; the alg2 key signs the document already inside
        // first, so verify expects two signers over MESSAGE.
        byte[] both = sign(new Intent().putExtra("append_pkcs7", first), ALG2_KEY).getByteArrayExtra("pkcs7");
        // The first listed signer of the combined data is the one whose signature value is
        // timestamped below.
        SignerInformation signer = new CMSSignedData(both).getSignerInfos().getSigners().iterator().next();
        verify(both, 2);

        // A TSA leaf with the time-stamping key purpose is issued from a fresh alg2 test PKI.
        // TsaStandIn serves it on port 0, so the system picks a free port.
        TestPki.Leaf tsa = new TestPki(DefaultAlgParams.KEY_ALG_2).leaf("TSA", null, KeyPurposeId.id_kp_timeStamping);
        HttpServer server = TsaStandIn.start(0, TestPki.PROVIDER, tsa.key, tsa.chain);
        // The token covers the chosen signer's signature bytes, hashed with OzDST 1106, and is
        // kept in encoded form; the server is stopped once it answers.
        byte[] tst = new TsaClient(TestPki.PROVIDER, new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"))
                .getTimeStampTokenWithOzDST1106(signer.getSignature()).getEncoded();
        server.stop(0);
        // Two runs: the chosen signer's serial, then 1, a serial the randomly numbered test
        // certificates are not expected to have. Both runs must return RESULT_OK with two
        // verifying signers.
        for (BigInteger serial : new BigInteger[]{signer.getSID().getSerialNumber(), BigInteger.ONE}) {
            MainActivity activity = start(new Intent().putExtra("attach_pkcs7", both).putExtra("attach_serial_number", serial.toString(16))
                    .putExtra("tst", tst), null);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            byte[] stamped = shadowOf(activity).getResultIntent().getByteArrayExtra("pkcs7");
            verify(stamped, 2);
            // Only a signer whose serial equals the requested one carries the token, as the
            // id_aa_signatureTimeStampToken attribute equal to tst. Every other signer has no
            // unsigned attributes, so with serial 1 none is stamped.
            for (SignerInformation s : new CMSSignedData(stamped).getSignerInfos().getSigners()) {
                if (s.getSID().getSerialNumber().equals(serial))
                    assertEquals(ASN1Primitive.fromByteArray(tst), s.getUnsignedAttributes()
                            .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive());
                else
                    assertNull(s.getUnsignedAttributes());
            }
        }
    }

    @Test
    public void deniedAndCanceled() throws Exception {
        // An api_key request from a set calling package is answered during start with result code
        // 10, and the activity finishes with no user step.
        MainActivity denied = start(new Intent().putExtra("message", MESSAGE).putExtra("api_key", "00ff"), "com.example.caller");
        assertEquals(10, shadowOf(denied).getResultCode());
        assertTrue(denied.isFinishing());

        MainActivity canceled = start(new Intent().putExtra("message", MESSAGE), null);
        // Cancel ends with RESULT_CANCELED and finishes the activity.
        canceled.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).getResultCode());
        assertTrue(canceled.isFinishing());
    }
}
