/*
 * Searches for PFX keys on a worker thread and hands the results to a caller-supplied
 * ResultReceiver. startAction packs the receiver into an intent, and IntentService queues it and
 * calls onHandleIntent, which routes the FIND_ALL action to handleActionFindAll. That method lets
 * PfxPlugin fill a key list and an error list, turns each error into an ErrorMessage, and sends
 * both lists in one bundle.
 */
package uz.yt.eimzo.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import uz.yt.eimzo.App;
import uz.yt.eimzo.dto.ErrorMessage;
import uz.yt.eimzo.plugin.dto.KeyCertificateInfo;
import uz.yt.eimzo.plugin.pfx.PfxPlugin;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FindKeysService extends IntentService {
    private static final String ACTION_FIND_ALL = "uz.yt.eimzo.action.FIND_ALL";
    private static final String EXTRA_RESULT_RECEIVER = "uz.yt.eimzo.service.extra.RESULT_RECEIVER";

    public static final String EXTRA_RESULT_KEYS = "uz.yt.eimzo.service.extra.RESULT_KEYS";
    public static final String EXTRA_RESULT_ERRORS = "uz.yt.eimzo.service.extra.RESULT_ERRORS";

    public FindKeysService() {
        super("FindKeysService");
    }

    /**
     * Starts this service to find all available keys. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startAction(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, FindKeysService.class);
        intent.setAction(ACTION_FIND_ALL);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_FIND_ALL.equals(action)) {
                handleActionFindAll(intent.getParcelableExtra(EXTRA_RESULT_RECEIVER));
            }
        }
    }

    /**
     * Failures found while listing do not stop the search. They are collected and returned beside
     * whatever keys were found, so the caller gets both lists under result code 0 even when the
     * error list is not empty.
     */
    private void handleActionFindAll(ResultReceiver resultReceiver) {
        Bundle bundle = new Bundle();
        App app = (App) getApplication();
        PfxPlugin pfxPlugin = new PfxPlugin(app.getProvider());
        List<KeyCertificateInfo> keys = new LinkedList<>();
        List<Throwable> errors = new LinkedList<>();
        List<ErrorMessage> errorMessages = new LinkedList<>();
        pfxPlugin.listAllCertificates(keys, errors);
        for (Throwable error : errors) {
            errorMessages.add(new ErrorMessage(error.getClass().getSimpleName(), error.getMessage()));
        }
        // The LinkedList instances are Serializable, which lets each list go into the bundle as a
        // single value.
        bundle.putSerializable(EXTRA_RESULT_KEYS, (Serializable) keys);
        bundle.putSerializable(EXTRA_RESULT_ERRORS, (Serializable) errorMessages);
        resultReceiver.send(0, bundle);
    }

}
