/*
 * Launches the app as Android's launcher does, with PFX files in the storage folder it scans.
 * AppHarness resolves the launch intent, starts the activity and grants what it asks for. The
 * screen and any dialog still showing are drawn into a PNG, and the visible texts, the latest
 * toast and the key-list rows are printed. The assertions run only when eimzo.pfx is unset,
 * because only then are the listed keys the three generated ones.
 */
package uz.yt.eimzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uz.yt.eimzo.activity.MainActivity;

/**
 * The start: the app as Android's launcher starts it, with the PFX files of -Deimzo.pfx (comma
 * separated; unset, the three test keys) in a storage folder it scans. Writes the screen to
 * -Deimzo.screenshot (default target/screen.png) and prints what it shows. Without -Deimzo.pfx it
 * checks the key list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.DataDirectory.class, AppHarness.PostingResultReceiver.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    // Starting the app replaces the "SC" provider for the whole JVM; this rule restores the
    // previous one once the class has run.
    @ClassRule
    public static final TestRule PROVIDER = AppHarness.keepProvider();

    @Test
    public void start() throws Exception {
        String pfx = System.getProperty("eimzo.pfx");
        List<File> files = new ArrayList<>();
        // Paths are trimmed, so "a.pfx, b.pfx" works. With the property unset, the loop runs over
        // an empty array and files stays empty.
        for (String path : pfx == null ? new String[0] : pfx.split(","))
            files.add(new File(path.trim()));
        // Unset, a fresh set of test keys is generated under target/test-pfx on every run.
        // placeKeys empties the key folder first, so no file from an earlier run is listed.
        AppHarness.placeKeys(pfx == null ? AppHarness.makePfx(new File("target/test-pfx")) : files);

        Intent launch = AppHarness.launcher();
        MainActivity activity = AppHarness.start(launch);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; NATIVE graphics mode is what makes
        // draw produce real pixels here.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that has already been dismissed, so only one still
        // showing is drawn.
        View box = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (box != null) { // a dialog's window over the dimmed screen
            // 0x99000000 is black at alpha 0x99, about 60 percent, dimming the screen. The
            // translate centres the dialog: a 900-wide box on a 1080-wide screen starts at x = 90.
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - box.getWidth()) / 2f, (bitmap.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        File shot = new File(System.getProperty("eimzo.screenshot", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> rows = AppHarness.rows((Spinner) activity.findViewById(R.id.sp_keys));
        System.out.println("Screen (" + shot + "):\n" + AppHarness.texts(screen)
                + (box != null ? "Dialog:\n" + AppHarness.texts(box) : "")
                + (ShadowToast.getTextOfLatestToast() != null ? "Toast: " + ShadowToast.getTextOfLatestToast() + "\n" : "")
                + "Keys in the list:\n" + String.join("\n", rows));

        if (pfx == null) {
            assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
            // Four rows: the prompt row plus the three keys of makePfx.
            assertEquals(4, rows.size());
            assertTrue(rows.get(0), rows.get(0).contains("Choose a key"));
            // Each key row must end with a hex serial and two 10-character dates made of digits
            // and dots.
            String valid = " Serial number: [0-9a-f]+ Valid: [0-9.]{10} - [0-9.]{10}";
            // The expected texts pair the UID subjects with Individual and the 1.2.860.3.16.1.1
            // subject with Legal entity; the expired key stays in the list, marked Expired.
            for (String key : new String[]{"Individual TIN: 123456789 Name: ALIMOV ANVAR Organization: TEST MCHJ",
                    "Legal entity TIN: 987654321 Name: KARIMOVA NODIRA Organization: SINOV AJ",
                    "Individual Expired TIN: 555555555 Name: ESKI KALIT Organization: SINOV AJ"})
                assertTrue(key, rows.stream().anyMatch(row -> row.matches(key + valid)));
            // reload finds the keys as they are now
            new File(AppHarness.KEYS, "expired.pfx").delete();
            // Reload rescans the folder, so with expired.pfx deleted the list drops to the prompt
            // plus two keys.
            activity.findViewById(R.id.ib_reload).performClick();
            AppHarness.run();
            assertEquals(3, AppHarness.rows((Spinner) activity.findViewById(R.id.sp_keys)).size());
        }
    }
}
