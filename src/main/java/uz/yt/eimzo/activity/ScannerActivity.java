/*
 * Starts a QR scan as soon as it is created. When the scanner returns, it splits the text on the
 * pipe character and hands back four named extras plus the caller's callback object, or it
 * cancels. It finishes in either case.
 */
package uz.yt.eimzo.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Сканирует QR код сайта камерой. Текст кода: site_id|doc_id|doc_hash|crc_val. Возвращает эти
 * значения и переданный callback_serializable
 */
public class ScannerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IntentIntegrator(this).setDesiredBarcodeFormats(IntentIntegrator.QR_CODE).initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A cancelled scan gives a null result or null contents, and both become an empty array
        // that falls to the cancel branch. The text a|b|c|d gives four values and is accepted,
        // while a|b|c gives three. Since split drops trailing empty fields, a|b|c| also gives
        // three and is refused.
        String[] values = result == null || result.getContents() == null ? new String[0] : result.getContents().split("\\|");
        if (values.length == 4) {
            setResult(RESULT_OK, new Intent()
                    .putExtra("site_id", values[0])
                    .putExtra("doc_id", values[1])
                    .putExtra("doc_hash", values[2])
                    .putExtra("crc_val", values[3])
                    .putExtra("callback_serializable", getIntent().getSerializableExtra("callback_serializable")));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
