/*
 * Builds or extends a PKCS#7 signature on a worker thread and reports the result to a
 * ResultReceiver. startActionSign packs the certificate and key, an optional existing PKCS#7, the
 * document bytes and a flag into an intent, and onHandleIntent unpacks them into handleActionSign.
 * That method picks one of three Pkcs7Plugin calls. It then copies either the plugin's error, or
 * its PKCS#7, signer serial, subject name and signature, into the reply bundle.
 */
package uz.yt.eimzo.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import uz.yt.eimzo.App;
import uz.yt.eimzo.dto.CertificateAndKey;
import uz.yt.eimzo.dto.ErrorMessage;
import uz.yt.eimzo.plugin.pkcs7.Pkcs7Plugin;
import uz.yt.eimzo.plugin.pkcs7.dto.CreatePkcs7Result;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SignService extends IntentService {
    private static final String ACTION_SIGN = "uz.yt.eimzo.service.action.SIGN";
    private static final String EXTRA_MESSAGE = "uz.yt.eimzo.service.extra.MESSAGE";
    private static final String EXTRA_IS_HASH = "uz.yt.eimzo.service.extra.IS_HASH";
    private static final String EXTRA_TO_PKCS7 = "uz.yt.eimzo.service.extra.TO_PKCS7";
    private static final String EXTRA_RESULT_RECEIVER = "uz.yt.eimzo.service.extra.RESULT_RECEIVER";


    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = -1;
    public static final String EXTRA_RESULT_ERROR = "uz.yt.eimzo.service.extra.RESULT_ERROR";
    public static final String EXTRA_RESULT_PKCS7 = "uz.yt.eimzo.service.extra.RESULT_PKCS7";
    public static final String EXTRA_RESULT_SERIAL_NUMBER = "uz.yt.eimzo.service.extra.RESULT_SERIAL_NUMBER";
    public static final String EXTRA_RESULT_SUBJECT_NAME = "uz.yt.eimzo.service.extra.RESULT_SUBJECT_NAME";
    public static final String EXTRA_RESULT_SIGNATURE = "uz.yt.eimzo.service.extra.RESULT_SIGNATURE";
    /**
     * Key for the certificate-and-key extra on the request intent. Its string value matches
     * OpenKeyService.EXTRA_RESULT_CERT_KEY.
     */
    public static final String EXTRA_CERT_KEY = "uz.yt.eimzo.service.extra.RESULT_CERT_KEY";


    public SignService() {
        super("SignService");
    }

    /**
     * Starts this service to sign the given data. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionSign(Context context, CertificateAndKey certAndKey, byte[] pkcs7, byte[] doc, boolean isHash, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, SignService.class);
        intent.setAction(ACTION_SIGN);
        intent.putExtra(EXTRA_CERT_KEY, certAndKey);
        intent.putExtra(EXTRA_TO_PKCS7, pkcs7);
        intent.putExtra(EXTRA_MESSAGE, doc);
        intent.putExtra(EXTRA_IS_HASH, isHash);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SIGN.equals(action)) {
                handleActionSign((CertificateAndKey) intent.getSerializableExtra(EXTRA_CERT_KEY),
                        intent.getByteArrayExtra(EXTRA_TO_PKCS7),
                        intent.getByteArrayExtra(EXTRA_MESSAGE),
                        intent.getBooleanExtra(EXTRA_IS_HASH, false),
                        intent.getParcelableExtra(EXTRA_RESULT_RECEIVER));
            }
        }
    }

    /**
     * isDocForPkcs7 receives the value passed as isHash to startActionSign.
     */
    private void handleActionSign(CertificateAndKey certAndKey, byte[] toPkcs7, byte[] document, boolean isDocForPkcs7, ResultReceiver resultReceiver) {
        Bundle bundle = new Bundle();
        App app = (App) getApplication();
        Pkcs7Plugin pkcs7Plugin = new Pkcs7Plugin(app, app.getProvider());

        // A null certificate and key gives RESULT_ERROR with a null error entry, so receivers
        // cannot rely on an ErrorMessage being present.
        if (certAndKey == null) {
            bundle.putSerializable(EXTRA_RESULT_ERROR, null);
            resultReceiver.send(RESULT_ERROR, bundle);
            return;
        }

        // When there is nothing to sign, the reply is RESULT_OK with a null PKCS#7. That happens
        // when the flag is set but document is null, or when neither document nor toPkcs7 was
        // given. For example, flag false, document null and toPkcs7 non-null passes on to
        // appendPkcs7.
        if ((isDocForPkcs7 && document == null) || (document == null && toPkcs7 == null)) {
            bundle.putByteArray(EXTRA_RESULT_PKCS7, null);
            resultReceiver.send(RESULT_OK, bundle);
            return;
        }

        CreatePkcs7Result pkcs7createResult;
        // Branch order decides the input. With the flag set, document is signed and toPkcs7 is
        // ignored. Without it, a non-null toPkcs7 wins and document is ignored. Only when toPkcs7
        // is null is document signed through the three-argument overload with false.
        if (isDocForPkcs7) {
            pkcs7createResult = pkcs7Plugin.createPkcs7(document, certAndKey);
        } else if (toPkcs7 != null) {
            pkcs7createResult = pkcs7Plugin.appendPkcs7(toPkcs7, certAndKey);
        } else {
            pkcs7createResult = pkcs7Plugin.createPkcs7(document, certAndKey, false);
        }

        // The plugin's error is copied field by field into a new ErrorMessage. When an error is
        // present, none of the other result fields are sent.
        if (pkcs7createResult.getErrorMessage() != null) {
            ErrorMessage errorMessage = new ErrorMessage(pkcs7createResult.getErrorMessage().getClassName(), pkcs7createResult.getErrorMessage().getMessage());
            bundle.putSerializable(EXTRA_RESULT_ERROR, errorMessage);
            resultReceiver.send(RESULT_ERROR, bundle);
            return;
        }
        bundle.putByteArray(EXTRA_RESULT_PKCS7, pkcs7createResult.getPkcs7());
        bundle.putString(EXTRA_RESULT_SERIAL_NUMBER, pkcs7createResult.getSignerSerialNumber());
        bundle.putString(EXTRA_RESULT_SUBJECT_NAME, pkcs7createResult.getSubjectName());
        bundle.putByteArray(EXTRA_RESULT_SIGNATURE, pkcs7createResult.getSignature());
        resultReceiver.send(RESULT_OK, bundle);
    }

}
