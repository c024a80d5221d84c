/*
 * Opens a PFX key store on a worker thread with the user's password and reports the certificate
 * and key, or an error, to a ResultReceiver. startActionOpenKeystore bundles the certificate item,
 * password and receiver into an intent. onHandleIntent unpacks them and calls
 * handleActionOpenKeystore, which asks PfxPlugin for the key. Replies use RESULT_OK with
 * EXTRA_RESULT_CERT_KEY, or RESULT_ERROR with EXTRA_RESULT_ERROR.
 */
package uz.yt.eimzo.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.io.IOException;

import uz.yt.eimzo.App;
import uz.yt.eimzo.adapter.CertificateItem;
import uz.yt.eimzo.dto.CertificateAndKey;
import uz.yt.eimzo.dto.ErrorMessage;
import uz.yt.eimzo.plugin.pfx.PfxPlugin;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class OpenKeyService extends IntentService {
    private static final String ACTION_OPEN_KEYSTORE = "uz.yt.eimzo.service.action.OPEN_KEYSTORE";

    private static final String EXTRA_CERT_ITEM = "uz.yt.eimzo.service.extra.CERT_ITEM";
    private static final String EXTRA_PASSWORD = "uz.yt.eimzo.service.extra.PASSWORD";
    private static final String EXTRA_RESULT_RECEIVER = "uz.yt.eimzo.service.extra.RESULT_RECEIVER";

    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = -1;

    public static final String EXTRA_RESULT_CERT_KEY = "uz.yt.eimzo.service.extra.RESULT_CERT_KEY";
    public static final String EXTRA_RESULT_ERROR = "uz.yt.eimzo.service.extra.RESULT_ERROR";


    public OpenKeyService() {
        super("OpenKeyService");
    }

    /**
     * Starts this service to open the keystore of the given certificate item. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionOpenKeystore(Context context, CertificateItem certItem, char[] password, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, OpenKeyService.class);
        intent.setAction(ACTION_OPEN_KEYSTORE);
        intent.putExtra(EXTRA_CERT_ITEM, certItem);
        // The password travels as a char array extra and is read back with getCharArrayExtra.
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_OPEN_KEYSTORE.equals(action)) {
                handleActionOpenKeystore((CertificateItem) intent.getSerializableExtra(EXTRA_CERT_ITEM), intent.getCharArrayExtra(EXTRA_PASSWORD), intent.getParcelableExtra(EXTRA_RESULT_RECEIVER));
            }
        }
    }

    private void handleActionOpenKeystore(CertificateItem certItem, char[] password, ResultReceiver resultReceiver) {
        Bundle bundle = new Bundle();
        App app = (App) getApplication();
        // Only items whose key type equals "pfx" exactly are opened here, and the comparison is
        // case-sensitive.
        if (certItem.getKeyType().equals("pfx")) {
            PfxPlugin pfxPlugin = new PfxPlugin(app.getProvider());
            CertificateAndKey key;
            try {
                key = pfxPlugin.fetchKey(new File(certItem.getPath()), password);
            }
            catch (IOException e) {
                bundle.putSerializable(EXTRA_RESULT_ERROR, new ErrorMessage(e.getClass().getSimpleName(), e.getMessage()));
                resultReceiver.send(RESULT_ERROR, bundle);
                return;
            }
            catch (Throwable t) {
                bundle.putSerializable(EXTRA_RESULT_ERROR, new ErrorMessage(t.getClass().getSimpleName(), t.getMessage()));
                resultReceiver.send(RESULT_ERROR, bundle);
                return;
            }
            // A null key from fetchKey is also reported as RESULT_ERROR, but with a null value
            // under EXTRA_RESULT_ERROR, so receivers must not assume an ErrorMessage is present.
            if (key != null) {
                bundle.putSerializable(EXTRA_RESULT_CERT_KEY, key);
                resultReceiver.send(RESULT_OK, bundle);
            } else {
                bundle.putSerializable(EXTRA_RESULT_ERROR, null);
                resultReceiver.send(RESULT_ERROR, bundle);
            }
        }
    }
}
