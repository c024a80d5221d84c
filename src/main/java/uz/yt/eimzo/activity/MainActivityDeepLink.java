/*
 * Runs a certificate-picking and signing screen that serves three kinds of entry: an app call
 * through startActivityForResult checked by API key, a deep link whose query carries a hash and an
 * action code, and a QR flow where no message is supplied. onCreate decides the mode from the
 * intent, fillSpiner loads keys through FindKeysService, and ok() opens the chosen key store via
 * OpenKeyService and then signs through SignService. Each background service reports back through
 * a ResultReceiver bound to the shared main-thread handler, so every callback runs on the UI
 * thread and can update views. Deep-link results continue to one of two HTTP calls (getUKey or
 * signDoc), while QR results continue to uploadPkcs7. Throughout, the condition message == null &&
 * append_pkcs7 == null marks QR mode.
 */
package uz.yt.eimzo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.spongycastle.util.encoders.Hex;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uz.yt.eimzo.App;
import uz.yt.eimzo.R;
import uz.yt.eimzo.adapter.CertificateItem;
import uz.yt.eimzo.adapter.CertificateItemAdapter;
import uz.yt.eimzo.dto.CertificateAndKey;
import uz.yt.eimzo.dto.ErrorMessage;
import uz.yt.eimzo.dto.Site;
import uz.yt.eimzo.dto.SiteMessage;
import uz.yt.eimzo.dto.UKeyResponse;
import uz.yt.eimzo.fragment.GenericDialogFragment;
import uz.yt.eimzo.network.ApiClient;
import uz.yt.eimzo.plugin.dto.KeyCertificateInfo;
import uz.yt.eimzo.plugin.pkcs7.Pkcs7Plugin;
import uz.yt.eimzo.service.FindKeysService;
import uz.yt.eimzo.service.OpenKeyService;
import uz.yt.eimzo.service.SignService;
import uz.yt.eimzo.service.UpdateSitesListService;
import uz.yt.eimzo.service.UploadPkcs7Service;
import uz.yt.eimzo.utils.CommonUtils;
import uz.yt.eimzo.utils.Constants;

/**
 * Registers itself as the spinner's selection listener so that picking a key can prefill a
 * remembered password.
 */
public class MainActivityDeepLink extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Request code compared in onActivityResult; only a RESULT_OK reply carrying this code starts
     * the site-upload path.
     */
    private static final int ZXING_ACTIVITY = 101;

    /**
     * Public key name "doc_hash", the same extra name that onActivityResult reads from the scan
     * result.
     */
    public static final String RESULT_DOC_HASH = "doc_hash";


    /**
     * Request code shared by runTimePerms and onRequestPermissionsResult; both must keep using
     * this same value.
     */
    private static final int PERMISSION_REQUEST_REUIRED_PERMISSIONS = 100;


    /**
     * Custom result codes sent back to the calling app; 9 and 10 are above
     * Activity.RESULT_FIRST_USER (1), so they don't clash with RESULT_OK (-1) or RESULT_CANCELED
     * (0).
     */
    final int RESULT_ERROR = 9;
    final int RESULT_ACCESS_DENIED = 10;

    /**
     * Extra names a caller uses to ask for a time-stamp token to be attached to an existing PKCS#7
     * without signing anything; onCreate reads these.
     */
    public final String EXTRA_PARAM_ATTACH_TST = "tst";
    public final String EXTRA_PARAM_ATTACH_PKCS7 = "attach_pkcs7";
    public final String EXTRA_PARAM_ATTACH_SERIAL_NUMBER = "attach_serial_number";

    /**
     * Optional serial number of a key that fillSpiner should preselect once the key list arrives.
     */
    public final String EXTRA_PARAM_SERIAL_NUMBER = "serial_number";
    public final String EXTRA_PARAM_MESSAGE = "message";
    public final String EXTRA_PARAM_API_KEY = "api_key";

    /**
     * Existing PKCS#7 bytes passed to SignService as its toPkcs7 argument; when present, the
     * screen runs in caller mode even without a message.
     */
    public final String EXTRA_PARAM_APPEND_PKCS7 = "append_pkcs7";


    //Result fields
    public final String EXTRA_RESULT_PKCS7 = "pkcs7";
    /**
     * Has the same key string as EXTRA_PARAM_SERIAL_NUMBER, but one is read from the incoming
     * intent and the other is written to the result intent or bundle, so they never meet.
     */
    public final String EXTRA_RESULT_SERIAL_NUMBER = "serial_number";
    public final String EXTRA_RESULT_SUBJECT_NAME = "subject_name";
    public final String EXTRA_RESULT_SIGNATURE = "signature";
    public final String EXTRA_RESULT_ERROR_CLASS = "error_class";
    public final String EXTRA_RESULT_ERROR_MESSAGE = "error_message";

    /**
     * Created when the activity is constructed on the main thread, so both posted Runnables and
     * ResultReceiver callbacks bound to it run on the UI thread.
     */
    final Handler handler = new Handler();

    private Spinner spinner;
    private EditText et_password;
    private CheckBox cb_remember;
    private Button btn_cancel;
    private Button btn_ok;
    private ImageButton ib_reload;
    private ProgressBar pb_signing;
    private TextView tv_progmes;
    private TextView tv_notice;
    /**
     * Bytes of the deep link's hash query parameter; null means no deep-link hash was given, which
     * together with a null append_pkcs7 selects QR mode.
     */
    private byte[] message;
    /**
     * Null unless the caller supplied a PKCS#7 to extend; read by onCreate, ok() and signMessage
     * to pick the mode.
     */
    private byte[] append_pkcs7;
    /**
     * Set from getCallingPackage, which is non-null only when the activity was started for a
     * result; null skips the API-key check and enables the site-list update.
     */
    private String callerApplication;
    private byte[] attach_tst;
    private byte[] attach_pkcs7;
    private String attach_sertial_number;
    /**
     * Deep-link action code: "1" selects the redirect/auth path (getUKey) and any other value
     * selects the document-signing path (signDoc).
     */
    private String dl_action;
    private String redirect_url;
    private String dl_app_name;
    private String doc_owner_id;
    /**
     * Text form of the hash parameter, sent unchanged as the "hash" field by signDoc.
     */
    private String message_str;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_certificate);

        tv_notice = findViewById(R.id.tv_calling_notice);
        spinner = findViewById(R.id.sp_keys);

        spinner.setOnItemSelectedListener(this);

        ib_reload = findViewById(R.id.ib_reload);
        cb_remember = findViewById(R.id.cb_remember);
        et_password = findViewById(R.id.et_password);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_ok = findViewById(R.id.btn_ok);
        pb_signing = findViewById(R.id.pb_signing);
        tv_progmes = findViewById(R.id.tv_progmes);


        // Only the camera permission gates key loading here; if it is missing, runTimePerms asks
        // and onRequestPermissionsResult calls fillSpiner later.
        if (!isPermsAllowed())
            runTimePerms();
        else
            fillSpiner();

        // Runs after fillSpiner has already shown its search message, so this loading text
        // replaces it until hideProgress further down.
        showProgress(R.string.progress_loading);


        App application = (App) getApplication();




        // The API key is checked only for a known calling package; on a mismatch the caller gets
        // RESULT_ACCESS_DENIED and nothing else in onCreate runs.
        callerApplication = getCallingPackage();


        if (callerApplication != null) {
            String apiKey = getIntent().getStringExtra(EXTRA_PARAM_API_KEY);
            if (!application.validApiKey(callerApplication, apiKey)) {
                setResult(RESULT_ACCESS_DENIED);
                finish();
                return;
            }
        }


        Intent intent = getIntent();


        Uri data = intent.getData();


        // A launch with no URI or with a URI that has no query stops here, before any extras are
        // read or progress is hidden.
        if(data==null||data.getQuery()==null)    return;


        // Example: a query of action_code=1&redirect_url=R&hash=H sets redirect_url to R and
        // message to the bytes of H; with action_code=2 the user_id parameter is stored instead.
        dl_action = data.getQueryParameter("action_code");


        if(dl_action!=null){

            if(dl_action.equals("1"))
            redirect_url = data.getQueryParameter("redirect_url");
            else
                doc_owner_id = data.getQueryParameter("user_id");


            // getBytes uses the platform default charset; message_str is set even when the
            // parameter is missing, in which case both fields stay null.
            if (data.getQueryParameter("hash") != null)
                message = data.getQueryParameter("hash").getBytes();
            message_str = data.getQueryParameter("hash");
        }


        // Read after the deep-link parsing so that a caller can supply an existing PKCS#7 even
        // without a hash.
        append_pkcs7 = intent.getByteArrayExtra(EXTRA_PARAM_APPEND_PKCS7);
        attach_tst = intent.getByteArrayExtra(EXTRA_PARAM_ATTACH_TST);
        attach_sertial_number = intent.getStringExtra(EXTRA_PARAM_ATTACH_SERIAL_NUMBER);
        attach_pkcs7 = intent.getByteArrayExtra(EXTRA_PARAM_ATTACH_PKCS7);



        // With nothing to sign, the presence of any attach extra makes this a pure time-stamp
        // attach request that returns at once without showing the key list.
        if (message == null && append_pkcs7 == null) {
            if (attach_tst != null || attach_pkcs7 != null || (attach_sertial_number != null && !attach_sertial_number.isEmpty())) {
                Pkcs7Plugin pkcs7Plugin = new Pkcs7Plugin(application, application.getProvider());
                Intent returnIntent = new Intent();

                try {
                    // The serial number is parsed as hex, so "1a" becomes 26; a null serial makes
                    // the BigInteger constructor throw, and any Throwable here lands in the catch
                    // and returns RESULT_ERROR with the exception class and message.
                    byte[] pkcs7 = pkcs7Plugin.attachTimeStampToken(attach_pkcs7,
                            new BigInteger(attach_sertial_number, 16), attach_tst);
                    returnIntent.putExtra(EXTRA_RESULT_PKCS7, pkcs7);
                    setResult(Activity.RESULT_OK, returnIntent);
                } catch (Throwable e) {
                    setResult(RESULT_ERROR, returnIntent);
                    returnIntent.putExtra(EXTRA_RESULT_ERROR_CLASS, e.getClass());
                    returnIntent.putExtra(EXTRA_RESULT_ERROR_MESSAGE, e.getMessage());
                }

                finish();
                return;
            } else {
                // Otherwise the screen becomes the QR flow: the notice and OK button label switch
                // to scanning.
                tv_notice.setText(getString(R.string.notice_scan_qr_code));
                btn_ok.setText(R.string.label_sign_qr_code);
            }
        } else {
            tv_notice.setText(getString(R.string.web_signing,"MySoliqUz"));
        }


        // Only QR mode needs the network at start; without mobile or Wi-Fi, the error dialog's OK
        // finishes the activity.
        if (message == null && append_pkcs7 == null) {
            if (!isInternetConnected()) {
                showErrorDialog(getString(R.string.title_internet_is_off), getString(R.string.toast_turn_on_internet), true);
                return;
            }
        }

        hideProgress();

        // Site-list refresh runs only for launches without a calling package, such as a deep link.
        if (callerApplication == null) {
            updateSiteList();
        }
    }

    /**
     * Checks only CAMERA, even though runTimePerms may ask for more; the result decides whether
     * keys load now or after the permission prompt.
     */
    @SuppressWarnings("RedundantIfStatement")
    private boolean isPermsAllowed() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }

    /**
     * Collects only the permissions not yet granted and asks for them in a single prompt, answered
     * in onRequestPermissionsResult.
     */
    private void runTimePerms() {
        List<String> perms = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.CAMERA);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.ACCESS_NETWORK_STATE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.INTERNET);


        ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), PERMISSION_REQUEST_REUIRED_PERMISSIONS);
    }

    /**
     * Clears password and remember state first, then refills both from the App's stored passwords
     * when the selected key has one saved for its serial number; a key without a serial number
     * leaves the fields cleared.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        cb_remember.setChecked(false);
        et_password.setText("");

        CertificateItemAdapter cia = (CertificateItemAdapter) spinner.getAdapter();
        CertificateItem ci = cia.getItem(position);
        App application = (App) getApplication();
        String serial_number = ci.getSerialNumber();
        if (serial_number != null) {
            String password = application.getPassword(serial_number);
            if (password != null) {
                et_password.setText(password);
                cb_remember.setChecked(true);
                btn_ok.requestFocus();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Applies the same enabled flag to every view given; the progress helpers use it to lock and
     * unlock all input controls together.
     */
    private void enableView(boolean enabled, View... views) {
        for (View v : views) {
            v.setEnabled(enabled);
        }
    }


    /**
     * Updates the list of registered sites and reports the changes
     */
    private void updateSiteList() {
        // Without mobile or Wi-Fi, nothing happens and no progress is shown.
        if (isInternetConnected()) {

            // Handles the service report: an error opens a dialog, and success toasts a summary
            // only when something changed. Example: 2 new, 0 removed, 1 invalidated and 10 total
            // gives toast_sites_status + toast_added + "2, " + toast_invalidated + "1, " +
            // toast_amount + "10".
            ResultReceiver rcvr = new ResultReceiver(handler) {

                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {

                    if (resultCode == UpdateSitesListService.RESULT_ERROR) {
                        ErrorMessage em = (ErrorMessage) resultData.getSerializable(UpdateSitesListService.EXTRA_RESULT_ERROR);
                        if (em.getClassName().equals("SomeClassName")) {
                            showErrorDialog(em.getClassName(), em.getMessage());
                        } else {
                            showErrorDialog(em.getClassName(), em.getMessage());
                        }
                    } else if (resultCode == UpdateSitesListService.RESULT_OK) {
                        int totalSitesCount = resultData.getInt(UpdateSitesListService.EXTRA_RESULT_REPORT_TOTAL_SITES);
                        int newSitesCount = resultData.getInt(UpdateSitesListService.EXTRA_RESULT_REPORT_NEW_SITES);
                        int removedSitesCount = resultData.getInt(UpdateSitesListService.EXTRA_RESULT_REPORT_REMOVED_SITES);
                        int badSigCount = resultData.getInt(UpdateSitesListService.EXTRA_RESULT_REPORT_BAD_SIG);

                        String message = "";
                        if (newSitesCount != 0) {
                            message = getString(R.string.toast_added) + newSitesCount;
                        }
                        if (removedSitesCount != 0) {
                            message += (message.isEmpty() ? "" : ", ") + getString(R.string.toast_removed) + removedSitesCount;
                        }
                        if (badSigCount != 0) {
                            message += (!message.isEmpty() ? ", " : "") + getString(R.string.toast_invalidated) + badSigCount;
                        }
                        // The total is appended only when at least one counter was non-zero, so an
                        // unchanged list produces no toast.
                        if (!message.isEmpty()) {
                            message += ", " + getString(R.string.toast_amount) + totalSitesCount;
                            message = getString(R.string.toast_sites_status) + message;
                            Toast.makeText(MainActivityDeepLink.this, message, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Runs for every result code, so the progress set below is always cleared once
                    // the service answers.
                    hideProgress();
                }
            };

            showProgress(R.string.progress_checking_internet);

            // The service start is posted rather than called directly, so it runs after the
            // current UI work finishes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UpdateSitesListService.startActionUpdate(MainActivityDeepLink.this, rcvr);
                }
            });
        }
    }

    /**
     * Refreshes the key list: the adapter starts with one blank item in loading state,
     * FindKeysService fills it asynchronously, and the result handler appends the keys, preselects
     * one and clears progress.
     */
    private void fillSpiner() {
        List<CertificateItem> list = new LinkedList<>();
        // This blank first item takes position 0, which is why ok() treats position 0 as no key
        // chosen.
        list.add(new CertificateItem());
        final CertificateItemAdapter cia = new CertificateItemAdapter(this, list);
        cia.setLoading(true);
        spinner.setAdapter(cia);

        // Read once before the service starts, so the selection applies to the list returned by
        // this run.
        final String selectSerialNumber = getIntent().getStringExtra(EXTRA_PARAM_SERIAL_NUMBER);

        final App app = (App) getApplication();

        // Assumes the service always puts both the keys list and the errors list in the bundle; if
        // no keys come back, the toast shows either "not found" or the first error's class and
        // message.
        ResultReceiver rcvr = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                @SuppressWarnings("unchecked")
                List<KeyCertificateInfo> kcis = (List<KeyCertificateInfo>) resultData.getSerializable(FindKeysService.EXTRA_RESULT_KEYS);
                @SuppressWarnings("unchecked")
                List<ErrorMessage> errors = (List<ErrorMessage>) resultData.getSerializable(FindKeysService.EXTRA_RESULT_ERRORS);
                Date date = new Date();
                // The toast shows only when the key list is empty; when keys are present, errors
                // reported for other sources are not shown.
                if (kcis.isEmpty()) {
                    if (errors.isEmpty()) {
                        Toast.makeText(MainActivityDeepLink.this, R.string.toast_keys_not_found, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivityDeepLink.this, errors.get(0).getClassName() + ": " + errors.get(0).getMessage(), Toast.LENGTH_LONG).show();
                    }
                }


                // Every key info is stamped with the same Date; an item whose conversion throws
                // NullPointerException is skipped and the rest are still added.
                for (KeyCertificateInfo kci : kcis) {
                    try {
                        CertificateItem ci = CommonUtils.convert(kci, date);
                        cia.getList().add(ci);
                    } catch (NullPointerException NPE) {
                        NPE.printStackTrace();
                    }
                }

                cia.setLoading(false);

                // Scans from index 0, blank item included, for the first item whose serial equals
                // the requested one, loads its stored password if there is one, then selects it; a
                // serial that matches nothing leaves the selection unchanged.
                if (selectSerialNumber != null) {
                    for (int i = 0; i < cia.getCount(); i++) {
                        if (selectSerialNumber.equals(cia.getItem(i).getSerialNumber())) {
                            String password = app.getPassword(selectSerialNumber);
                            if (password != null) {
                                et_password.setText(password);
                                cb_remember.setChecked(true);
                                btn_ok.requestFocus();
                            } else {
                                et_password.setText("");
                                cb_remember.setChecked(false);
                            }
                            spinner.setSelection(i);
                            break;
                        }
                    }
                }


                // Tells the spinner the backing list changed, since the items were added directly
                // to the adapter's list.
                cia.notifyDataSetChanged();

                hideProgress();

            }
        };

        showProgress(R.string.progress_search_keys);

        // Posted to the handler like the other service starts, so the progress text above is
        // applied before the search begins.
        handler.post(() -> FindKeysService.startAction(this, rcvr));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single denied permission shows the error dialog and no keys are loaded; empty result
        // arrays leave grantAllPerms true.
        if (requestCode == PERMISSION_REQUEST_REUIRED_PERMISSIONS) {
            boolean grantAllPerms = true;
            for (int i = 0; i < permissions.length; i++)
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    grantAllPerms = false;
                    break;
                }

            // When all permissions are granted, the work that onCreate put off is done now: load
            // keys, then refresh sites.
            if (grantAllPerms) {
                fillSpiner();
                updateSiteList();
            } else {
                showErrorDialog(getString(R.string.app_name), getString(R.string.toast_permissions_denied));
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Click handler for the reload button; it repeats onCreate's permission check before reloading
     * the keys.
     */
    public void reloadSpinner(View v) {
        if (!isPermsAllowed())
            runTimePerms();
        else
            fillSpiner();
    }

    public void openInfo(View v) {

    }

    /**
     * Only mobile and Wi-Fi networks count; each is queried twice, once for null and once for its
     * state, and any other transport counts as offline.
     */
    private boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
                || (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Returns RESULT_CANCELED to the caller, with no data.
     */
    public void cancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Click handler for signing; it checks that a real key is selected and a password is entered,
     * then opens the key store and continues by mode.
     */
    public void ok(View v) {
        // Position 0 is the blank placeholder added in fillSpiner.
        if (spinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, R.string.toast_choose_key, Toast.LENGTH_SHORT).show();
            spinner.requestFocus();
            return;
        }

        if (et_password.getText().length() == 0) {
            Toast.makeText(this, R.string.toast_enter_password, Toast.LENGTH_SHORT).show();
            et_password.requestFocus();
            return;
        }


        CertificateItemAdapter cia = (CertificateItemAdapter) spinner.getAdapter();
        final CertificateItem ci = cia.getItem(spinner.getSelectedItemPosition());

        // In QR mode the success receiver only reads the opened certificate and key; in caller or
        // deep-link mode it passes them straight to signMessage with no callback.
        if (message == null && append_pkcs7 == null) {
            ResultReceiver rcvr = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    CertificateAndKey cak = (CertificateAndKey) resultData.getSerializable(OpenKeyService.EXTRA_RESULT_CERT_KEY);

                }
            };

            openKeystore(ci, rcvr);
        } else {

            // Runs only after openKeystore's receiver forwards a RESULT_OK bundle, so cak is the
            // key that has just been opened.
            ResultReceiver rcvr = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    CertificateAndKey cak = (CertificateAndKey) resultData.getSerializable(OpenKeyService.EXTRA_RESULT_CERT_KEY);
                    signMessage(cak, append_pkcs7, message, true, null);
                }

            };

            openKeystore(ci, rcvr);
        }
    }

    /**
     * Opens the selected key store with the typed password. On success it saves or erases the
     * remembered password for the key's serial number and forwards the same code and bundle to
     * successCallback; errors are handled here and never reach successCallback.
     */
    private void openKeystore(final CertificateItem ci, final ResultReceiver successCallback) {

        final App app = (App) getApplication();

        ResultReceiver rcvr = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Intent intent = new Intent();
                // Error cases in order: a missing ErrorMessage means a bad key file, a message
                // equal to the bad-password string shows a password dialog, the named class only
                // sets RESULT_ERROR extras, and anything else shows the class and message.
                if (resultCode == OpenKeyService.RESULT_ERROR) {
                    ErrorMessage em = (ErrorMessage) resultData.getSerializable(OpenKeyService.EXTRA_RESULT_ERROR);
                    if (em == null) {
                        showErrorDialog(getString(R.string.app_name), getString(R.string.error_message_bad_pkcs12_key));
                    } else if (em.getMessage().equals(getString(R.string.error_bad_pkcs12_password))) {
                        showErrorDialog(getString(R.string.app_name), getString(R.string.error_message_bad_pkcs12_password));
                    } else if (em.getClassName().equals("SomeClassName")) {

                        // setResult keeps this intent, so the extras added just after it still
                        // reach the caller; the activity stays open.
                        setResult(RESULT_ERROR, intent);

                        intent.putExtra(EXTRA_RESULT_ERROR_CLASS, em.getClassName());
                        intent.putExtra(EXTRA_RESULT_ERROR_MESSAGE, em.getMessage());

                    } else {
                        showErrorDialog(em.getClassName(), em.getMessage());
                    }

                } else if (resultCode == OpenKeyService.RESULT_OK) {
                    // The remember checkbox is read at the moment the key opens, so unchecking it
                    // removes a password saved earlier.
                    if (cb_remember.isChecked()) {
                        app.savePassword(ci.getSerialNumber(), et_password.getText().toString());
                    } else {
                        app.erasePassword(ci.getSerialNumber());
                    }
                    // A ResultReceiver bound to a Handler posts the delivery, so successCallback
                    // runs after this method's hideProgress below, and signMessage's own progress
                    // then shows on top.
                    successCallback.send(resultCode, resultData);
                }

                hideProgress();

            }
        };

        showProgress(R.string.progress_check_password);

        // The password is read from the field when the posted Runnable runs, not when openKeystore
        // is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                OpenKeyService.startActionOpenKeystore(MainActivityDeepLink.this, ci, et_password.getText().toString().toCharArray(), rcvr);
            }
        });
    }


    /**
     * Plain text/hash signing
     **/
    private void signMessage(final CertificateAndKey cak, final byte[] toPkcs7, final byte[] messageOrHash, final boolean isHash, final ResultReceiver callback) {


        // Handles SignService's reply. In caller or deep-link mode, success fills the result
        // intent and starts getUKey or signDoc; in QR mode, success is only forwarded to the
        // callback bundle.
        ResultReceiver rcvr = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Intent intent = new Intent();


                // finish stays false unless the named-class error occurs in caller or deep-link
                // mode, and only that case reaches finish() at the end.
                byte[] pkcs7 = null;
                boolean finish = false;
                if (resultCode == SignService.RESULT_ERROR) {
                    ErrorMessage em = (ErrorMessage) resultData.getSerializable(SignService.EXTRA_RESULT_ERROR);
                    // For the named class outside QR mode, the error becomes the activity result
                    // and the activity closes; every other error just shows a dialog.
                    if (em.getClassName().equals("SomeClassName")) {
                        if (message == null && append_pkcs7 == null) {
                            showErrorDialog(em.getClassName(), em.getMessage());
                        } else {
                            setResult(RESULT_ERROR, intent);

                            intent.putExtra(EXTRA_RESULT_ERROR_CLASS, em.getClassName());
                            intent.putExtra(EXTRA_RESULT_ERROR_MESSAGE, em.getMessage());
                            finish = true;
                        }

                    } else {
                        showErrorDialog(em.getClassName(), em.getMessage());
                    }
                } else if (resultCode == SignService.RESULT_OK) {
                    pkcs7 = resultData.getByteArray(SignService.EXTRA_RESULT_PKCS7);

                    // In QR mode none of the result extras are set here; the PKCS#7 goes to the
                    // callback below instead.
                    if (message != null || append_pkcs7 != null) {
                        if (pkcs7 == null) {
                            setResult(RESULT_CANCELED);
                        } else {

                            intent.putExtra(EXTRA_RESULT_PKCS7, pkcs7);
                            intent.putExtra(EXTRA_RESULT_SERIAL_NUMBER, resultData.getString(SignService.EXTRA_RESULT_SERIAL_NUMBER));
                            intent.putExtra(EXTRA_RESULT_SUBJECT_NAME, resultData.getString(SignService.EXTRA_RESULT_SUBJECT_NAME));
                            intent.putExtra(EXTRA_RESULT_SIGNATURE, resultData.getByteArray(SignService.EXTRA_RESULT_SIGNATURE));
                            setResult(RESULT_OK, intent);

                            // Action code "1" with a redirect URL runs the auth exchange; any
                            // other case, including "1" without a redirect, posts the document
                            // signature with the stored hash and user id.
                            if("1".equals(dl_action)&&redirect_url != null) {
                                getUKey(redirect_url, pkcs7);
                            }else {
                                signDoc(pkcs7, message_str, doc_owner_id);
                            }
                        }
                    }
                }


                // Returns unless the named-class error occurred outside QR mode. In QR mode with a
                // PKCS#7 and a callback, the SignService fields are copied under this activity's
                // own keys, which is what onActivityResult's receiver reads.
                if ((message == null && append_pkcs7 == null) || !finish) {
                    if (pkcs7 != null && callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putByteArray(EXTRA_RESULT_PKCS7, resultData.getByteArray(SignService.EXTRA_RESULT_PKCS7));
                        bundle.putString(EXTRA_RESULT_SERIAL_NUMBER, resultData.getString(SignService.EXTRA_RESULT_SERIAL_NUMBER));
                        bundle.putString(EXTRA_RESULT_SUBJECT_NAME, resultData.getString(SignService.EXTRA_RESULT_SUBJECT_NAME));
                        bundle.putByteArray(EXTRA_RESULT_SIGNATURE, resultData.getByteArray(SignService.EXTRA_RESULT_SIGNATURE));
                        callback.send(RESULT_OK, bundle);
                    }
                    return;
                }


                // Reached only after the named-class error was written into the result intent, so
                // the caller receives RESULT_ERROR with class and message.
                finish();
            }
        };

        // On the deep-link success path, this progress is cleared by the getUKey or signDoc
        // network callback.
        showProgress(R.string.progress_signing_message);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The isHash argument of signMessage is not passed on; SignService always receives
                // false for its fourth argument.
                SignService.startActionSign(MainActivityDeepLink.this, cak, toPkcs7, messageOrHash, false, rcvr);
            }
        });

    }




    /**
     * Exchanges the signature for a key value from the auth endpoint, then opens a browser at the
     * auth URL with that key and the original redirect URL as query parameters.
     */
    private void getUKey(String red_url, byte[] pkcs7){

        // NO_WRAP keeps the Base64 on one line with no line breaks inside the JSON field.
        String base64 = android.util.Base64.encodeToString(pkcs7, android.util.Base64.NO_WRAP);

        HashMap<String, Object> body = new HashMap<>();
        body.put("pkcs7_auth", base64);
        body.put("action_code", 1);


        // Retrofit's enqueue runs the request in the background and calls back on the main thread,
        // so the callbacks can touch views and start activities.
        ApiClient.getRetrofit(Constants.MY_SOLIQ_UZ).user_auth(body).enqueue(new Callback<UKeyResponse>() {
            @Override
            public void onResponse(Call<UKeyResponse> call, Response<UKeyResponse> response) {
                if (response.body() != null && response.body().isSuccess()) {
                    if (response.body() != null) {
                        String ukey = response.body().getData();

                        // Example: a key value K and redirect R build MY_SOLIQ_UZ + AUTH_URL +
                        // "?ukey=K&redirect_url=R", with both values URL-encoded by
                        // appendQueryParameter.
                        Uri uri = Uri.parse(Constants.MY_SOLIQ_UZ + Constants.AUTH_URL).buildUpon()
                                .appendQueryParameter("ukey", ukey)
                                .appendQueryParameter("redirect_url", red_url)
                                .build();

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        // The intent is first pinned to one browser package; if that package can't
                        // handle it, the catch clears the package so any app that handles the URI
                        // can take it.
                        intent.setPackage("com.android.chrome");


                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // Chrome browser presumably not installed so allow user to choose instead
                            intent.setPackage(null);
                            startActivity(intent);
                        }

                    }

                    hideProgress();

                } else {
                    hideProgress();
                    Toast.makeText(MainActivityDeepLink.this, "Error", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UKeyResponse> call, Throwable t) {
                t.printStackTrace();
                hideProgress();
                Toast.makeText(MainActivityDeepLink.this, "Error", Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Sends the signature with the deep link's hash and user id as action code 2, using the
     * MY_SOLIQ_UZ_DEBUG base-URL constant; success shows the response data in a dialog that also
     * offers to exit.
     */
    private void signDoc(byte[] pkcs7, String hash, String user_id) {
        String base64 = android.util.Base64.encodeToString(pkcs7, android.util.Base64.NO_WRAP);
        HashMap<String, Object> body = new HashMap<>();
        body.put("pkcs7_auth", base64);
        body.put("hash", hash);
        body.put("user_id", user_id);
        body.put("action_code", 2);


        // Any non-success body, an empty body or a transport failure gives the same short "Error"
        // toast, and progress is cleared in both callbacks.
        ApiClient.getRetrofit(Constants.MY_SOLIQ_UZ_DEBUG).docs_sign(body).enqueue(new Callback<UKeyResponse>() {
            @Override
            public void onResponse(Call<UKeyResponse> call, Response<UKeyResponse> response) {
                hideProgress();
                if (response.body() != null && response.body().isSuccess()) {
                    showSendExitDialog(getString(R.string.success_title), String.format(getString(R.string.message_pkcs7_sent_succesful_arg1), response.body().getData()));
                } else {
                    Toast.makeText(MainActivityDeepLink.this, "Error", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UKeyResponse> call, Throwable t) {
                t.printStackTrace();
                hideProgress();
                Toast.makeText(MainActivityDeepLink.this, "Error", Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Upload PKCS7 (CMS) signature to the site
     **/
    private void uploadPkcs7(final Site site, final String docId, final byte[] pkcs7, final String serialNumber) {

        final App app = (App) getApplication();

        ResultReceiver rcvr = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // On success, an empty or missing response still counts as sent; otherwise the
                // bytes are parsed as a JSON SiteMessage and its flag picks the success or failure
                // text.
                if (resultCode == UploadPkcs7Service.RESULT_ERROR) {
                    ErrorMessage em = (ErrorMessage) resultData.getSerializable(UploadPkcs7Service.EXTRA_RESULT_ERROR);
                    if (em.getClassName().equals("SomeClassName")) {
                        showErrorDialog(em.getClassName(), em.getMessage());
                    } else {
                        showErrorDialog(em.getClassName(), em.getMessage());
                    }
                } else if (resultCode == UploadPkcs7Service.RESULT_OK) {
                    byte[] response = resultData.getByteArray(UploadPkcs7Service.EXTRA_RESULT_RESPONSE);
                    if (response == null || response.length == 0) {
                        showSendExitDialog(getString(R.string.success_title), String.format(getString(R.string.message_pkcs7_sent_but_no_responce_arg1), site.getDomainName()));
                    } else {
                        // The App's Gson instance is used; any parse failure, including a null
                        // result, falls to the catch and its "sent but no response could be
                        // parsed" message.
                        Gson gson = app.createGson();
                        try {
                            SiteMessage sm = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(response)), SiteMessage.class);
                            if (sm.isSuccess()) {
                                showSendExitDialog(site.getDomainName(), String.format(getString(R.string.message_pkcs7_sent_succesful_arg1), sm.getMessage()));
                            } else {
                                showSendExitDialog(site.getDomainName(), String.format(getString(R.string.message_pkcs7_sent_unsuccesful_arg1), sm.getMessage()));
                            }
                        } catch (Throwable th) {
                            showSendExitDialog(site.getDomainName(), getString(R.string.message_pkcs7_sent_but_no_responce_parse_error));
                        }
                    }
                }
                // Clears the progress for every result code, after any dialog has been queued.
                hideProgress();
            }
        };

        showProgress(String.format(getString(R.string.progress_uploading_pkcs7_arg1), site.getDomainName()));

        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        UploadPkcs7Service.startActionUpload(MainActivityDeepLink.this, site.getPostUrl(), docId, pkcs7, serialNumber, rcvr);
                    }
                }
        );
    }

    /**
     * Error dialog that leaves the activity open.
     */
    private void showErrorDialog(String title, String message) {
        showErrorDialog(title, message, false);
    }

    /**
     * Builds an AlertDialog inside GenericDialogFragment so the fragment manager handles its
     * display; with terminate set, pressing OK finishes the activity.
     */
    private void showErrorDialog(String title, String message, final boolean terminate) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        builder.setTitle(title);
        builder.setMessage(message);
        final Context context = this;
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (terminate)
                    ((Activity) context).finish();
            }
        });

        GenericDialogFragment.newInstance(builder.create()).show(getSupportFragmentManager(), "ok_exit");
    }

    /**
     * Two-button result dialog: OK only dismisses and keeps the screen open for another signing,
     * while Exit finishes the activity.
     */
    private void showSendExitDialog(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final Context context = this;
        builder.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((Activity) context).finish();
            }
        });

        GenericDialogFragment.newInstance(builder.create()).show(getSupportFragmentManager(), "uploaded_ok_exit");
    }

    /**
     * Yes/No dialog whose handlers come from the caller; onActivityResult passes the signing step
     * as onYes and an empty handler as onNo.
     */
    private void showConfirmDialog(String title, String message,
                                   DialogInterface.OnClickListener onYes,
                                   DialogInterface.OnClickListener onNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.btn_yes, onYes);
        builder.setNegativeButton(R.string.btn_no, onNo);


        GenericDialogFragment.newInstance(builder.create()).show(getSupportFragmentManager(), "confirm_sign");
    }


    /**
     * Perform action when the QR code scan result comes back
     *
     * @param requestCode Request code
     * @param resultCode  Result code
     * @param result      Result data
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent result) {

        // Handles a scan result: it reads the site, document id, hex hash and an already-opened
        // key, checks that the site is registered and not flagged for a bad signature, asks for
        // confirmation, signs, then uploads.
        if (requestCode == ZXING_ACTIVITY && resultCode == RESULT_OK) {
            final String siteId = result.getStringExtra("site_id");
            final String docId = result.getStringExtra("doc_id");
            final String docHash = result.getStringExtra("doc_hash");
            result.getStringExtra("crc_val");
            // The key store is not opened again here; the result intent must carry a
            // CertificateAndKey under this key.
            final CertificateAndKey cak = (CertificateAndKey) result.getSerializableExtra("callback_serializable");


            final App app = (App) getApplication();

            // check for registered and non-bad sites

            final Site site = app.getSiteInfo(siteId);
            // Each dialog is posted rather than shown directly, so it appears after
            // onActivityResult returns.
            if (site == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(getString(R.string.app_name), getString(R.string.toast_site_is_not_registered));
                    }
                });
                return;
            }

            if (site.isBadSignature()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(getString(R.string.app_name), getString(R.string.toast_site_is_bad));
                    }
                });
                return;
            }


            // Receives the bundle signMessage builds for QR mode, so it reads this activity's own
            // EXTRA_RESULT keys; any non-OK code shows a generic PKCS#7 error.
            ResultReceiver rcvr = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == RESULT_OK) {
                        byte[] pkcs7 = resultData.getByteArray(EXTRA_RESULT_PKCS7);
                        String serialNumber = resultData.getString(EXTRA_RESULT_SERIAL_NUMBER);
                        uploadPkcs7(site, docId, pkcs7, serialNumber);
                    } else {
                        showErrorDialog(getString(R.string.app_name), getString(R.string.toast_error_get_pkcs7));
                    }
                }
            };


            handler.post(new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog(getString(R.string.app_name), String.format(getString(R.string.cofirm_sign_hash_send_arg2), docHash, site.getDomainName()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Hex.decode turns the hex hash into raw bytes ("0a0b" becomes
                                    // {0x0a, 0x0b}); toPkcs7 is null, so a new signature is made
                                    // rather than added to an existing one.
                                    signMessage(cak, null, Hex.decode(docHash), true, rcvr);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                }
            });

        }
        // Called for every request and result code, including the handled scan result.
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Shows the spinner with literal text and disables every input control, so nothing else can
     * start while a service runs.
     */
    private void showProgress(String text) {
        pb_signing.setVisibility(View.VISIBLE);
        enableView(false, ib_reload, btn_ok, btn_cancel, cb_remember, spinner, et_password);
        tv_progmes.setText(text);
    }

    /**
     * Same as the String version, but takes a string resource id.
     */
    private void showProgress(int textRes) {
        pb_signing.setVisibility(View.VISIBLE);
        enableView(false, ib_reload, btn_ok, btn_cancel, cb_remember, spinner, et_password);
        tv_progmes.setText(textRes);
    }

    /**
     * Re-enables every control locked by showProgress and clears the message; INVISIBLE keeps the
     * progress bar's layout space.
     */
    private void hideProgress() {
        pb_signing.setVisibility(View.INVISIBLE);
        enableView(true, ib_reload, btn_ok, btn_cancel, cb_remember, spinner, et_password);
        tv_progmes.setText("");
    }






    /**
     * Wraps the base context with ViewPump so that views inflated by this activity pass through
     * its interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
