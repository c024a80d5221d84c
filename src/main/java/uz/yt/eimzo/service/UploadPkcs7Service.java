/*
 * Uploads a PKCS#7 signature to a server in the background. startActionUpload packs the URL,
 * document id, signature bytes, serial number and a ResultReceiver into an Intent and starts the
 * service. onHandleIntent unpacks them on the IntentService worker thread and passes them to
 * handleActionUpload. That method posts a form-encoded body and reads the whole response, then
 * reports back through the receiver: RESULT_OK with the raw response bytes, or RESULT_ERROR with
 * an ErrorMessage built from whatever was thrown.
 */
package uz.yt.eimzo.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import uz.yt.eimzo.dto.ErrorMessage;

public class UploadPkcs7Service extends IntentService {

    /**
     * Result codes given to ResultReceiver.send; the caller picks the bundle key by code.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = -1;

    /**
     * Public so the receiver can read the bundle: RESULT_RESPONSE holds the body bytes on success,
     * RESULT_ERROR the ErrorMessage on failure.
     */
    public static final String EXTRA_RESULT_RESPONSE = "uz.yt.eimzo.service.extra.RESULT_RESPONSE";
    public static final String EXTRA_RESULT_ERROR = "uz.yt.eimzo.service.extra.RESULT_ERROR";

    private static final String ACTION_UPLOAD = "uz.yt.eimzo.service.action.UPLOAD";

    private static final String EXTRA_POST_URL = "uz.yt.eimzo.service.extra.POST_URL";
    private static final String EXTRA_DOC_ID = "uz.yt.eimzo.service.extra.DOC_ID";
    private static final String EXTRA_PKCS7 = "uz.yt.eimzo.service.extra.PKCS7";
    private static final String EXTRA_RESULT_RECEIVER = "uz.yt.eimzo.service.extra.RESULT_RECEIVER";
    private static final String EXTRA_SN = "uz.yt.eimzo.service.extra.SN";
    /**
     * IntentService uses this name for its worker thread.
     */
    public UploadPkcs7Service() {
        super("UploadPkcs7Service");
    }

    /**
     * Returns at once on the caller's thread; the upload runs later in onHandleIntent, and the
     * outcome arrives only through the receiver.
     */
    public static void startActionUpload(Context context, String postUrl, String docId, byte[] pkcs7, String SN, ResultReceiver receiver) {
        Intent intent = new Intent(context, UploadPkcs7Service.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_POST_URL, postUrl);
        intent.putExtra(EXTRA_DOC_ID, docId);
        intent.putExtra(EXTRA_SN, SN);
        intent.putExtra(EXTRA_PKCS7, pkcs7);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that are null or carry another action are ignored, so no receiver is called for
        // them.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD.equals(action)) {
                final String postUrl = intent.getStringExtra(EXTRA_POST_URL);
                final String docId = intent.getStringExtra(EXTRA_DOC_ID);
                final byte[] pkcs7 = intent.getByteArrayExtra(EXTRA_PKCS7);
                final String SN = intent.getStringExtra(EXTRA_SN);
                ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
                handleActionUpload(postUrl, docId, pkcs7, SN, receiver);
            }
        }
    }

    private void handleActionUpload(String postUrl, String docId, byte[] pkcs7, String SN, ResultReceiver resultReceiver) {
        byte[] response = null;
        Bundle result = new Bundle();
        BufferedReader reader = null;
        HttpURLConnection conn = null;

        try {
            // Builds an application/x-www-form-urlencoded body with three fields. NO_WRAP keeps
            // the Base64 free of line breaks, and URL encoding then escapes its '+', '/' and '='.
            // For example, a docId of "a b" is sent as document_id=a+b.
            String data = URLEncoder.encode("document_id", "UTF-8") + "=" + URLEncoder.encode(docId, "UTF-8");
            data += "&" + URLEncoder.encode("pkcs7_b64", "UTF-8") + "=" + URLEncoder.encode(Base64.encodeToString(pkcs7, Base64.NO_WRAP), "UTF-8");
            data += "&" + URLEncoder.encode("serial_number", "UTF-8") + "=" + URLEncoder.encode(SN, "UTF-8");

            Log.e("BASE", Base64.encodeToString(pkcs7, Base64.NO_WRAP));

            // setDoOutput(true) must come before getOutputStream, which sends the request as POST.
            conn = (HttpURLConnection) new URL(postUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "E-IMZO Mobile");
            conn.setDoOutput(true);

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(data); // 'data' bu yerda so'rov uchun ma'lumotlar(POST parametrlar)
            writer.flush();

            // getInputStream throws for HTTP error statuses, so a 4xx or 5xx reply is reported as
            // an error, not as a response.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bao = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int n; // o'qigan baytlar soni
            // Copies the body in 1024-byte reads until the stream ends; the whole response is held
            // in memory.
            while ((n = in.read(buffer)) != -1)
                bao.write(buffer, 0, n);

            response = bao.toByteArray();
        } catch (Throwable t) {
            // Any Throwable, network and encoding failures included, is reduced to its simple
            // class name and message. The return skips the success send, so only one of the two
            // sends runs.
            ErrorMessage errorMessage = new ErrorMessage(t.getClass().getSimpleName(), t.getMessage());

            result.putSerializable(EXTRA_RESULT_ERROR, errorMessage);

            resultReceiver.send(RESULT_ERROR, result);
            return;
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
            // Closes the connection's socket and streams, whether the upload succeeded or not.
            if (conn != null)
                conn.disconnect();
        }

        // Reached only when the try block finished; the response goes out as raw bytes for the
        // caller to decode.
        result.putByteArray(EXTRA_RESULT_RESPONSE, response);
        resultReceiver.send(RESULT_OK, result);
    }
}
