/*
 * Runs the app's launcher activity under Robolectric and prints the message on the screen and the
 * song list file. launch is also used by UpdateListTest. It finds the launcher activity through
 * the package manager instead of naming a class. It then drives the main looper until the latest
 * dialog closes, so callers see the result of the finished import.
 */
package com.selvovan.cavsrsII;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as the phone would, with -Dsdcard=DIR as the mounted SD card (none given, the card
 * stays removed), and prints the message on the screen and the song list file:
 * mvn test -Dtest=StartUpdateList -Dsdcard=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpdateList {
    @Test
    public void start() throws Exception {
        String strCard = System.getProperty("sdcard");
        if (strCard != null) {
            // The directory and the mounted state must both be set. toAbsolutePath makes a
            // relative DIR resolve against the working directory.
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(strCard).toAbsolutePath());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        Activity activity = launch();
        System.out.println(((TextView)activity.findViewById(R.id.textView1)).getText());
        // getFileStreamPath points into the app's private files directory, and the file is absent
        // until some import has written it.
        File list = activity.getFileStreamPath(SongDb.LIST_DB_FILE);
        if (list.exists()) {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8))
                System.out.println(line);
        }
    }

    /**
     * Launches the app's launcher activity as the launcher would, and runs the main looper until
     * its dialog has closed, for 20 seconds at most.
     */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // This needs the activity to have shown a dialog during setup: getLatestDialog returns
        // null otherwise, and isShowing would throw.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 2000 rounds of 10 ms give the 20-second limit. The sleep lets background work post to
        // the main looper before idle runs it.
        for (int i = 0; i < 2000 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
