/*
 * Lets a user pick a key certificate, unlock it with a password and produce a PKCS#7 signature,
 * either for an app that started this activity for a result or for a document named in a scanned
 * QR code, whose signature is then uploaded to a registered site. onCreate reads the intent extras
 * to choose a mode: app signing, an immediate timestamp attach that finishes at once, or QR mode
 * when no signing extras are present. The work is done by services started through the shared
 * handler, and each service reports back through a ResultReceiver on that same handler. The QR
 * path runs ok, openKeystore, scanQRCode, onActivityResult, a confirm dialog, signMessage and then
 * uploadPkcs7. showProgress and hideProgress bracket every service call, disabling and then
 * re-enabling the controls.
 */
package uz.yt.eimzo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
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
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.spongycastle.util.encoders.Hex;

import uz.yt.eimzo.App;
import uz.yt.eimzo.R;
import uz.yt.eimzo.adapter.CertificateItem;
import uz.yt.eimzo.adapter.CertificateItemAdapter;
import uz.yt.eimzo.dto.CertificateAndKey;
import uz.yt.eimzo.dto.ErrorMessage;
import uz.yt.eimzo.dto.Site;
import uz.yt.eimzo.dto.SiteMessage;
import uz.yt.eimzo.fragment.GenericDialogFragment;
import uz.yt.eimzo.plugin.dto.KeyCertificateInfo;
import uz.yt.eimzo.plugin.pkcs7.Pkcs7Plugin;
import uz.yt.eimzo.service.FindKeysService;
import uz.yt.eimzo.service.OpenKeyService;
import uz.yt.eimzo.service.SignService;
import uz.yt.eimzo.service.UpdateSitesListService;
import uz.yt.eimzo.service.UploadPkcs7Service;
import uz.yt.eimzo.utils.CommonUtils;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Request code passed to requestPermissions by runTimePerms and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_REUIRED_PERMISSIONS =  100;

    /**
     * Request code for ScannerActivity; onActivityResult acts only when this code comes back
     * together with RESULT_OK.
     */
    private static final int ZXING_ACTIVITY = 101;
    /**
     * Hex text that onCreate parses as a base-16 BigInteger, so "1A" becomes 26, before passing it
     * to the timestamp attach call together with attach_pkcs7 and attach_tst.
     */
    private String attach_sertial_number;
    private Spinner spinner;
    private ImageButton ib_reload;
    private CheckBox cb_remember;
    private EditText et_password;
    private Button btn_cancel;
    private Button btn_ok;
    private ProgressBar pb_signing;
    private TextView tv_progmes;

    private TextView tv_notice;

    /**
     * Package of the activity that called startActivityForResult; the platform gives null when no
     * result was requested. A null value skips the API key check and makes onCreate refresh the
     * site list.
     */
    private String callerApplication;

    /**
     * Custom result codes returned to the caller, distinct from RESULT_OK (-1) and RESULT_CANCELED
     * (0).
     */
    final int RESULT_ERROR =9;
    final int RESULT_ACCESS_DENIED =10;
    /**
     * Throughout the class, message or append_pkcs7 being non-null marks app-requested signing;
     * when both are null the activity runs in QR mode.
     */
    private byte[] message;
    private byte[] append_pkcs7;
    private byte[] attach_pkcs7;
    private byte[] attach_tst;

    /**
     * Intent extra keys read from the calling app's request.
     */
    final public String EXTRA_PARAM_ATTACH_TST = "tst";
    final public String EXTRA_PARAM_ATTACH_PKCS7 = "attach_pkcs7";
    final public String EXTRA_PARAM_ATTACH_SERIAL_NUMBER = "attach_serial_number";
    final public String EXTRA_PARAM_SERIAL_NUMBER = "serial_number";
    final public String EXTRA_PARAM_MESSAGE = "message";
    final public String EXTRA_PARAM_API_KEY = "api_key";
    final public String EXTRA_PARAM_APPEND_PKCS7 = "append_pkcs7";

    // параметры результата
    final public String EXTRA_RESULT_PKCS7 = "pkcs7";
    /**
     * Result extra keys; serial_number is the same key as EXTRA_PARAM_SERIAL_NUMBER.
     */
    final public String EXTRA_RESULT_SERIAL_NUMBER = "serial_number";
    final public String EXTRA_RESULT_SUBJECT_NAME = "subject_name";
    final public String EXTRA_RESULT_SIGNATURE = "signature";
    final public String EXTRA_RESULT_ERROR_CLASS = "error_class";
    final public String EXTRA_RESULT_ERROR_MESSAGE = "error_message";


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

        // Only the camera permission decides this branch. When it is missing, the key search waits
        // until onRequestPermissionsResult reports a full grant.
        if (!isPermsAllowed()) {
            runTimePerms();
        } else {
            fillSpiner();
        }

        // fillSpiner may already have shown its own progress message; this call replaces that
        // label on the same shared progress bar and label.
        showProgress(R.string.progress_loading);

        final App app = (App) getApplication();

        callerApplication = getCallingPackage();

        // The API key is checked only for callers that asked for a result. A rejected key ends the
        // activity with RESULT_ACCESS_DENIED before any payload extra is read.
        if (callerApplication != null) {
            String apiKey = getIntent().getStringExtra(EXTRA_PARAM_API_KEY);
            if (!app.validApiKey(callerApplication, apiKey)) {
                setResult(RESULT_ACCESS_DENIED);
                finish();
                return;
            }
        }

        Intent calledIntent = getIntent();
        message = calledIntent.getByteArrayExtra(EXTRA_PARAM_MESSAGE);
        append_pkcs7 = calledIntent.getByteArrayExtra(EXTRA_PARAM_APPEND_PKCS7);
        attach_tst = calledIntent.getByteArrayExtra(EXTRA_PARAM_ATTACH_TST);
        attach_sertial_number = calledIntent.getStringExtra(EXTRA_PARAM_ATTACH_SERIAL_NUMBER);
        attach_pkcs7 = calledIntent.getByteArrayExtra(EXTRA_PARAM_ATTACH_PKCS7);


        // подпись
        if (message != null
                || append_pkcs7 != null
                || attach_tst!=null
                || attach_pkcs7!= null
                || (attach_sertial_number != null && !attach_sertial_number.isEmpty())
        ) {
            // Stays null if the caller's package cannot be resolved; the notice is then formatted
            // with an empty name.
            String callerAppName = null;

            // подпись по запросу приложения
            if(message != null || append_pkcs7 != null){
                // Looks up the caller's visible label through the PackageManager so the notice can
                // name the app requesting the signature.
                PackageManager pm = getApplicationContext().getPackageManager();
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(callerApplication, PackageManager.GET_META_DATA);
                    callerAppName = (String) pm.getApplicationLabel(ai);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("get_app_name", e.getMessage(), e);
                }
                if (callerAppName != null) {
                    tv_notice.setText(getString(R.string.notice_signing, callerAppName));
                } else {
                    tv_notice.setText(getString(R.string.notice_signing, ""));
                }
            }else{

                // Attach mode shows no screen: the timestamp token is embedded into the given
                // PKCS#7 and the activity returns at once with the new bytes or with error
                // details.
                Pkcs7Plugin pkcs7 = new Pkcs7Plugin(app, app.getProvider());
                Intent result = new Intent();

                try {
                    byte[] p7attached = pkcs7.attachTimeStampToken(
                            attach_pkcs7, new BigInteger(attach_sertial_number, 16), attach_tst);
                    result.putExtra(EXTRA_RESULT_PKCS7, p7attached);
                    setResult(RESULT_OK, result);
                } catch (Throwable e) {
                    setResult(RESULT_ERROR, result);

                    // The exception's Class object goes into the result as a Serializable extra,
                    // with its message alongside.
                    result.putExtra(EXTRA_RESULT_ERROR_CLASS, e.getClass());
                    result.putExtra(EXTRA_RESULT_ERROR_MESSAGE, e.getMessage());
                }
                // Returning here skips the connectivity check and the site list refresh below.
                finish();
                return;
            }
        }
        else{
            // QR mode relabels the OK button; ok() will then open the key and start the scanner
            // instead of signing a payload.
            tv_notice.setText(R.string.notice_scan_qr_code);
            btn_ok.setText(R.string.label_sign_qr_code);
        }

        // The internet is required only in QR mode. When it is off, the error dialog is created
        // with closeApp set, so its OK button finishes the activity and the progress is never
        // hidden.
        if ((message == null && append_pkcs7 == null) && !isInternetConnected()) {
            showErrorDialog(getString(R.string.title_internet_is_off), getString(R.string.toast_turn_on_internet),true);
        } else {
            hideProgress();
            if (callerApplication == null) {
                updateSiteList();
            }
        }
    }

    /**
     * Only CAMERA is tested here; the other permissions that runTimePerms requests are not part of
     * this check.
     */
    private boolean isPermsAllowed() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests just the permissions that are not yet granted. It is only reached when CAMERA is
     * missing, so the array always holds at least that permission.
     */
    private void runTimePerms() {
        ArrayList<String> perms = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.CAMERA);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.INTERNET);

        ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), PERMISSION_REQUEST_REUIRED_PERMISSIONS);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each new selection clears the password fields, then refills them when the app has a
        // password saved under this serial number. openKeystore saves that password when the
        // remember box is checked. A null serial number leaves the fields empty.
        cb_remember.setChecked(false);
        et_password.setText("");

        CertificateItem item = ((CertificateItemAdapter) spinner.getAdapter()).getItem(position);

        App app = (App) getApplication();
        String sn = item.getSerialNumber();
        if (sn != null) {
            String pass = app.getPassword(sn);
            if (pass != null) {
                et_password.setText(pass);
                cb_remember.setChecked(true);
                btn_ok.requestFocus();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void enableView(boolean enable, View... views) {
        for (View v : views)
            v.setEnabled(enable);
    }

    /**
     * Does nothing when offline. The receiver runs on the handler, so it may update views
     * directly.
     */
    private void updateSiteList() {
        if (isInternetConnected()) {
            final Context context = this;

            ResultReceiver resultReceiver = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == UpdateSitesListService.RESULT_ERROR) {
                        // The service reports failures as a serialized ErrorMessage; the dialog
                        // uses its class name as the title.
                        ErrorMessage errorMessage = (ErrorMessage) resultData.getSerializable(UpdateSitesListService.EXTRA_RESULT_ERROR);
                         if (errorMessage.getClassName().equals("SomeClassName")) {
                            showErrorDialog(errorMessage.getClassName(), errorMessage.getMessage());
                        } else {
                            showErrorDialog(errorMessage.getClassName(), errorMessage.getMessage());
                        }
                    } else if (resultCode == UpdateSitesListService.RESULT_OK) {
                        int totalSites = resultData.getInt(UpdateSitesListService.EXTRA_RESULT_REPORT_TOTAL_SITES);
                        int newSites = resultData.getInt(UpdateSitesListService.EXTRA_RESULT_REPORT_NEW_SITES);
                        int removedSites = resultData.getInt(UpdateSitesListService.EXTRA_RESULT_REPORT_REMOVED_SITES);
                        int badSigned = resultData.getInt(UpdateSitesListService.EXTRA_RESULT_REPORT_BAD_SIG);

                        // Builds a toast only when something changed. Example: 2 new, 0 removed, 1
                        // bad signature and 10 total gives the status label, then added 2, then
                        // invalidated 1, then amount 10. With no changes, no toast is shown.
                        String summary = "";
                        if (newSites != 0)
                            summary += getString(R.string.toast_added) + newSites;
                        if (removedSites != 0)
                            summary += (summary.isEmpty() ? "" : ", ") + getString(R.string.toast_removed) + removedSites;
                        if (badSigned != 0)
                            summary += (!summary.isEmpty() ? ", " : "") + getString(R.string.toast_invalidated) + badSigned;
                        if (!summary.isEmpty()) {
                            summary += ", " + getString(R.string.toast_amount) + totalSites;
                            summary = getString(R.string.toast_sites_status) + summary;
                            Toast.makeText(context, summary, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Progress is hidden for every result code, so the controls come back even on
                    // unexpected codes.
                    hideProgress();
                }
            };

            showProgress(R.string.progress_checking_internet);
            // The service start is posted to the handler rather than called inline; its result is
            // delivered through the same handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UpdateSitesListService.startActionUpdate(context, resultReceiver);
                }
            });
        }
    }

    private void fillSpiner() {
        // Seeds a fresh adapter with one empty placeholder item in loading state. Found keys are
        // appended after it, so position 0 stays the placeholder, which ok() treats as "no key
        // chosen".
        List<CertificateItem> loading = new LinkedList<>();
        loading.add(new CertificateItem());
        final CertificateItemAdapter adapter = new CertificateItemAdapter(this, loading);
        adapter.setLoading(true);
        spinner.setAdapter(adapter);

        // Optional serial number from the caller that selects a key once the search finishes.
        final String preselectSerialNumber = getIntent().getStringExtra(EXTRA_PARAM_SERIAL_NUMBER);
        final App app = (App) getApplication();
        final Context context = this;

        ResultReceiver resultReceiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Both lists are used without null checks, so the service is expected to always
                // supply them, possibly empty.
                List<KeyCertificateInfo> keys = (List<KeyCertificateInfo>) resultData.getSerializable(FindKeysService.EXTRA_RESULT_KEYS);
                List<ErrorMessage> errors = (List<ErrorMessage>) resultData.getSerializable(FindKeysService.EXTRA_RESULT_ERRORS);
                Date now = new Date();

                // With no keys found, the first reported error is toasted if there is one;
                // otherwise a "not found" toast is shown.
                if (keys.isEmpty()) {
                    if (errors.isEmpty()) {
                        Toast.makeText(context, R.string.toast_keys_not_found, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, errors.get(0).getClassName() + ": " + errors.get(0).getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                for (KeyCertificateInfo kci : keys) {
                    try {
                        // Every item is converted against the same now timestamp. An item whose
                        // conversion throws NullPointerException is skipped and the rest are still
                        // added.
                        CertificateItem item = CommonUtils.convert(kci, now);
                        adapter.getList().add(item);
                    } catch (NullPointerException ne){
                        ne.printStackTrace();
                    }
                }
                adapter.setLoading(false);

                //preselect item identified by serialNumber
                if (preselectSerialNumber != null) {
                    // The scan includes the placeholder at index 0. Calling equals on the non-null
                    // preselect value means items with null serial numbers simply do not match.
                    // setSelection may also fire onItemSelected, which repeats the same
                    // saved-password lookup.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (preselectSerialNumber.equals(adapter.getItem(i).getSerialNumber())) {
                            String pass = app.getPassword(preselectSerialNumber);
                            if (pass != null) {
                                et_password.setText(pass);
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

                // Items were added directly to the adapter's list, so the spinner must be told
                // that the data changed.
                adapter.notifyDataSetChanged();
                hideProgress();
            }
        };

        showProgress(R.string.progress_search_keys);

        handler.post(new Runnable() {
            @Override
            public void run() {
                FindKeysService.startAction(context, resultReceiver);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only when every returned result is PERMISSION_GRANTED; a single denial
        // fails the whole request.
        if (requestCode == PERMISSION_REQUEST_REUIRED_PERMISSIONS) {
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                // After a grant, keys are searched and the site list refreshed. Unlike onCreate,
                // this happens whether or not another app is the caller.
                fillSpiner();
                updateSiteList();
            } else {
                showErrorDialog(getString(R.string.app_name), getString(R.string.toast_permissions_denied));
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void openInfo(View view){

    }
    /**
     * Reload button handler that applies the same camera-permission gate as onCreate.
     */
    public void reloadSpinner(View view) {
        if (!isPermsAllowed()) {
            runTimePerms();
        } else {
            fillSpiner();
        }
    }


    /**
     * Passes the opened key to the scanner as a Serializable extra; onActivityResult reads it back
     * from the returned data under the same key.
     */
    public void scanQRCode(final Serializable callbackParam){
        Intent scanSrashIntent = new Intent(this, ScannerActivity.class);
        scanSrashIntent.putExtra("callback_serializable", callbackParam);
        startActivityForResult(scanSrashIntent, ZXING_ACTIVITY);
    }
    /**
     * True when either the mobile or the Wi-Fi network reports CONNECTED; any other transport
     * counts as offline here.
     */
    private boolean isInternetConnected() {
        ConnectivityManager connManger = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connManger.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connManger.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) ||
                (connManger.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connManger.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);
    }

    public void cancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Rejects the placeholder at position 0 and an empty password before any key is opened.
     */
    public void ok(View v) {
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

        final CertificateItem ci = ((CertificateItemAdapter) spinner.getAdapter()).getItem(spinner.getSelectedItemPosition());

        // App mode signs the caller's message, appending to append_pkcs7 when that was given, as
        // non-hash data with no callback; signMessage then sets the activity result itself.
        if(message != null || append_pkcs7 != null) {

            openKeystore(ci, new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    CertificateAndKey cak = (CertificateAndKey) resultData.getSerializable(OpenKeyService.EXTRA_RESULT_CERT_KEY);
                    signMessage(cak, append_pkcs7, message, false, null);
                }
            });
        }
        else{
            // sign qr code
            openKeystore(ci, new ResultReceiver(handler) {
                // QR mode only opens the key here and then starts the scanner; signing happens
                // after the code has been scanned.
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    CertificateAndKey cak = (CertificateAndKey) resultData.getSerializable(OpenKeyService.EXTRA_RESULT_CERT_KEY);
                    scanQRCode(cak);
                }
            });
        }
    }

    /**
     * Runs the key-opening service with the typed password and passes successCallback only results
     * with RESULT_OK. On success, the remember box decides whether the password is saved or erased
     * for this serial number. Errors are shown as dialogs, with friendlier text for a null error
     * and for the bad-password message.
     */
    private void openKeystore(final CertificateItem ci, final ResultReceiver successCallback) {
        final App app = (App) getApplication();

        ResultReceiver resultReceiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Intent result = new Intent();

                if (resultCode == OpenKeyService.RESULT_ERROR) {
                    ErrorMessage errorMessage = (ErrorMessage) resultData.getSerializable(OpenKeyService.EXTRA_RESULT_ERROR);
                    if (errorMessage == null) {
                        showErrorDialog(getString(R.string.app_name), getString(R.string.error_message_bad_pkcs12_key));
                    } else if (errorMessage.getMessage().equals(getString(R.string.error_bad_pkcs12_password))) {
                        showErrorDialog(getString(R.string.app_name), getString(R.string.error_message_bad_pkcs12_password));
                    } else if (errorMessage.getClassName().equals("SomeClassName")) {
                        setResult(RESULT_ERROR, result);

                        result.putExtra(EXTRA_RESULT_ERROR_CLASS, errorMessage.getClassName());
                        result.putExtra(EXTRA_RESULT_ERROR_MESSAGE, errorMessage.getMessage());
                    } else {
                        showErrorDialog(errorMessage.getClassName(), errorMessage.getMessage());
                    }
                } else if (resultCode == OpenKeyService.RESULT_OK) {
                    if (cb_remember.isChecked())
                        app.savePassword(ci.getSerialNumber(), et_password.getText().toString());
                    else
                        app.erasePassword(ci.getSerialNumber());

                     // Passes the original code and bundle on unchanged, so the callback reads the
                     // CertificateAndKey under OpenKeyService's key.
                     successCallback.send(resultCode, resultData);
                }
                // Hidden on every outcome. When successCallback starts signing, that call shows
                // its own progress again.
                hideProgress();
            }
        };

        showProgress(R.string.progress_check_password);
        final Context context = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The password is read when the posted runnable runs, not when OK was pressed;
                // showProgress has already disabled the field, so the two values match.
                OpenKeyService.startActionOpenKeystore(context, ci, et_password.getText().toString().toCharArray(), resultReceiver);
            }
        });
    }

    /**
     * Signs messageOrHash with the opened key, appending to toPkcs7 when it is non-null; isHash
     * tells the service that the bytes are already a digest. In app mode the outcome becomes the
     * activity result; in QR mode a successful signature is forwarded to callback.
     */
    private void signMessage(final CertificateAndKey cak, final byte[] toPkcs7, final byte[] messageOrHash, final boolean isHash, final ResultReceiver callback) {
        ResultReceiver resultReceiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Intent result = new Intent();

                // Set once the result intent holds the final answer for the calling app, which
                // makes the activity finish below.
                boolean exit = false;

                byte[] pkcs7 = null;

                if (resultCode == SignService.RESULT_ERROR) {
                    ErrorMessage errorMessage = (ErrorMessage) resultData.getSerializable(SignService.EXTRA_RESULT_ERROR);
                    if (errorMessage.getClassName().equals("SomeClassName")) {
                        if (message != null || append_pkcs7 != null){
                            setResult(RESULT_ERROR, result);
                            result.putExtra(EXTRA_RESULT_ERROR_CLASS, errorMessage.getClassName());
                            result.putExtra(EXTRA_RESULT_ERROR_MESSAGE, errorMessage.getMessage());
                            exit = true;
                        }else {
                            showErrorDialog(errorMessage.getClassName(), errorMessage.getMessage());
                        }
                    } else {
                        showErrorDialog(errorMessage.getClassName(), errorMessage.getMessage());
                    }
                } else if (resultCode == SignService.RESULT_OK) {
                    pkcs7 = resultData.getByteArray(SignService.EXTRA_RESULT_PKCS7);
                    if (message != null || append_pkcs7 != null){
                        // A success code with no PKCS#7 is returned to the caller as a
                        // cancellation.
                        if (pkcs7 == null) {
                            setResult(RESULT_CANCELED);
                        } else {
                            result.putExtra(EXTRA_RESULT_PKCS7, pkcs7);
                            result.putExtra(EXTRA_RESULT_SERIAL_NUMBER, resultData.getString(SignService.EXTRA_RESULT_SERIAL_NUMBER));
                            result.putExtra(EXTRA_RESULT_SUBJECT_NAME, resultData.getString(SignService.EXTRA_RESULT_SUBJECT_NAME));
                            result.putExtra(EXTRA_RESULT_SIGNATURE, resultData.getByteArray(SignService.EXTRA_RESULT_SIGNATURE));
                            setResult(RESULT_OK, result);
                        }
                        exit = true;
                    }
                }

                // Trace: app mode with success sets exit, so the activity finishes. App mode with
                // an error not of the matched class shows a dialog and keeps the screen open so
                // the user can retry. QR mode always stays open and calls back only when pkcs7 is
                // non-null, so a signing error there never reaches the receiver.
                if((message == null && append_pkcs7 == null)|| !exit) {
                    hideProgress();

                    if(pkcs7 != null && callback != null){
                        Bundle data = new Bundle();
                        // Repackages the service's fields under this activity's result keys, which
                        // are the keys pkcs7Receiver in onActivityResult reads.
                        data.putByteArray(EXTRA_RESULT_PKCS7, resultData.getByteArray(SignService.EXTRA_RESULT_PKCS7));
                        data.putString(EXTRA_RESULT_SERIAL_NUMBER, resultData.getString(SignService.EXTRA_RESULT_SERIAL_NUMBER));
                        data.putString(EXTRA_RESULT_SUBJECT_NAME, resultData.getString(SignService.EXTRA_RESULT_SUBJECT_NAME));
                        data.putByteArray(EXTRA_RESULT_SIGNATURE, resultData.getByteArray(SignService.EXTRA_RESULT_SIGNATURE));

                        callback.send(RESULT_OK, data);
                    }
                } else {
                    finish();
                }
            }
        };

        showProgress(R.string.progress_signing_message);
        final Context context = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                SignService.startActionSign(context, cak, toPkcs7, messageOrHash, isHash, resultReceiver);
            }
        });
    }

    /**
     * Sends the signature and document id to the site's post URL. An empty response, a JSON
     * SiteMessage reporting success or failure, or an unparsable body each lead to a dialog that
     * lets the user stay or exit.
     */
    private void uploadPkcs7(final Site site, final String docId, final byte[] pkcs7, final String serialNumber) {
        final App app = (App) getApplication();
        ResultReceiver resultReceiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == UploadPkcs7Service.RESULT_ERROR) {
                    ErrorMessage errorMessage = (ErrorMessage) resultData.getSerializable(UploadPkcs7Service.EXTRA_RESULT_ERROR);
                    if (errorMessage.getClassName().equals("SomeClassName")) {
                        showErrorDialog(errorMessage.getClassName(), errorMessage.getMessage());
                    } else {
                        showErrorDialog(errorMessage.getClassName(), errorMessage.getMessage());
                    }
                } else if (resultCode == UploadPkcs7Service.RESULT_OK) {
                    byte[] response = resultData.getByteArray(UploadPkcs7Service.EXTRA_RESULT_RESPONSE);
                    if (response == null || response.length == 0) {
                        showSendExitDialog(getString(R.string.success_title),
                                String.format(getString(R.string.message_pkcs7_sent_but_no_responce_arg1), site.getDomainName()));
                    } else {
                        Gson gson = app.createGson();
                        try {
                            // The body is parsed as JSON with the app's Gson; any throwable while
                            // parsing or reading the fields falls through to the parse-error
                            // message.
                            SiteMessage siteResponce = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(response)), SiteMessage.class);
                            if (siteResponce.isSuccess())
                                showSendExitDialog(site.getDomainName(),
                                        String.format(getString(R.string.message_pkcs7_sent_succesful_arg1), siteResponce.getMessage()));
                            else
                                showSendExitDialog(site.getDomainName(),
                                        String.format(getString(R.string.message_pkcs7_sent_unsuccesful_arg1), siteResponce.getMessage()));
                        } catch (Throwable tr) {
                            showSendExitDialog(site.getDomainName(),
                                    getString(R.string.message_pkcs7_sent_but_no_responce_parse_error));
                        }
                    }
                }

                hideProgress();
            }
        };

        // The progress label names the site's domain while the upload runs.
        showProgress(String.format(getString(R.string.progress_uploading_pkcs7_arg1), site.getDomainName()));
        final Context context = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                UploadPkcs7Service.startActionUpload(context, site.getPostUrl(), docId, pkcs7, serialNumber, resultReceiver);
            }
        });
    }

    private void showErrorDialog(String title, String message) {
        showErrorDialog(title, message,false);
    }

    /**
     * When closeApp is true, OK finishes the activity. The dialog is shown through
     * GenericDialogFragment under the tag "ok_exit".
     */
    private void showErrorDialog(String title, String message, final boolean closeApp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title)
                .setMessage(message);

        final Context context = this;

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(closeApp)
                    ((Activity) context).finish();
            }
        });
        GenericDialogFragment.newInstance(builder.create()).show(getSupportFragmentManager(), "ok_exit");
    }

    /**
     * OK only dismisses, leaving the activity open for another scan; Exit finishes it.
     */
    private void showSendExitDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title)
                .setMessage(message);

        final Context context = this;
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((Activity) context).finish();
            }
        });

        GenericDialogFragment.newInstance(builder.create()).show(getSupportFragmentManager(), "uploaded_ok_exit");
    }

    /**
     * Generic yes/no dialog; the callers supply both actions.
     */
    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener yesAction, DialogInterface.OnClickListener noAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title)
                .setMessage(message);

        builder.setPositiveButton(R.string.btn_yes, yesAction);
        builder.setNegativeButton(R.string.btn_no, noAction);

        GenericDialogFragment.newInstance(builder.create()).show(getSupportFragmentManager(), "confirm_sign");
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Handles only a successful scan. The site must be registered and must not be flagged with
        // a bad signature before the user is asked to confirm signing the hash.
        if(requestCode == ZXING_ACTIVITY && resultCode == RESULT_OK){
            String siteId = data.getStringExtra("site_id");
            final String docId = data.getStringExtra("doc_id");
            // The hash arrives as hex text and is decoded to bytes before signing, so "0aff"
            // becomes the two bytes 0x0a and 0xff.
            final String docHash = data.getStringExtra("doc_hash");
            data.getStringExtra("crc_val");
            final CertificateAndKey cak = (CertificateAndKey) data.getSerializableExtra("callback_serializable");

            final App app = (App) getApplication();
            final Site site = app.getSiteInfo(siteId);
            if (site == null) {
                // The dialog is posted to the handler rather than shown inline from this callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(getString(R.string.app_name), getString(R.string.toast_site_is_not_registered));
                    }
                });
                return;
            }

            if(site.isBadSignature()){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(getString(R.string.app_name), getString(R.string.toast_site_is_bad));
                    }
                });
                return;
            }

            ResultReceiver pkcs7Receiver = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // RESULT_OK arrives only from signMessage's callback with a non-null PKCS#7,
                    // and that signature is then uploaded.
                    if(resultCode == RESULT_OK){
                        byte[] pkcs7 = resultData.getByteArray(EXTRA_RESULT_PKCS7);
                        String serialNumber = resultData.getString(EXTRA_RESULT_SERIAL_NUMBER);

                        uploadPkcs7(site,docId,pkcs7,serialNumber);
                    }else{
                        showErrorDialog(getString(R.string.app_name), getString(R.string.toast_error_get_pkcs7));
                    }
                }
            };
            // The confirm dialog shows the hash and the site's domain. Yes signs the decoded hash
            // with isHash set and routes the result to pkcs7Receiver; No does nothing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog(getString(R.string.app_name),
                            String.format(getString(R.string.cofirm_sign_hash_send_arg2),docHash, site.getDomainName()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    signMessage(cak, null, Hex.decode(docHash), true, pkcs7Receiver);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            });
        }

        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Both overloads lock the same six controls so no second service call can start while one is
     * running.
     */
    private void showProgress(String message) {
        pb_signing.setVisibility(View.VISIBLE);
        enableView(false, ib_reload, btn_ok, btn_cancel, cb_remember, spinner, et_password);
        tv_progmes.setText(message);
    }

    private void showProgress(int messageId) {
        pb_signing.setVisibility(View.VISIBLE);
        enableView(false, ib_reload, btn_ok, btn_cancel, cb_remember, spinner, et_password);
        tv_progmes.setText(messageId);
    }

    /**
     * Restores every control that showProgress disabled and clears the message.
     */
    private void hideProgress() {
        pb_signing.setVisibility(View.INVISIBLE);
        enableView(true, ib_reload, btn_ok, btn_cancel, cb_remember, spinner, et_password);
        tv_progmes.setText("");
    }

    /**
     * Created during construction on the main thread, so it is bound to the main looper. Every
     * ResultReceiver in this class delivers on it, and every service start is posted through it.
     */
    final Handler handler = new Handler();

    /**
     * Wraps the base context with ViewPump so views inflated by this activity pass through its
     * interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
