/*
 * Tests the song list import end to end. Each test writes book files under a temporary folder that
 * serves as a mounted SD card, launches the app through StartUpdateList.launch, and reads the
 * message on the screen and the private song list file. setUp resets the shared update flag and
 * the storage state before every test, because both are static and would otherwise carry over
 * between tests.
 */
package com.selvovan.cavsrsII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateListTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        CavsReservSysII.mbSongListUpdated = false;
        ShadowEnvironment.setExternalStorageDirectory(card.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void importsBookAndButtonClosesScreen() throws Exception {
        // The book starts with a byte order mark. Entries before any "# lang" line are expected
        // under eng, and "# kor" switches the entries after it to kor. An entry with no artist
        // keeps three fields.
        writeBook("cavsbook.txt", "\uFEFF1|Amazing Grace|Newton\n2|Silent Night\n# kor\n3|Arirang|Folk\n");
        // This is in seconds, to match the stored DbTime, which the assertion below must find
        // between this value and the current time.
        long lStart = System.currentTimeMillis() / 1000;

        Activity activity = StartUpdateList.launch();

        assertEquals("Song list updated!!!", message(activity));
        assertEquals(Arrays.asList("eng|1|Amazing Grace|Newton", "eng|2|Silent Night", "kor|3|Arirang|Folk"),
                listLines());
        // The worker sets the flag just after it sends Done.
        for (int i = 0; i < 200 && !CavsReservSysII.mbSongListUpdated; i++)
            Thread.sleep(10);
        assertTrue(CavsReservSysII.mbSongListUpdated);
        // The file and key match PREFS_NAME and KEY_DB_TIME in CavsApplication.
        long lTime = context.getSharedPreferences("CavsPrefs", Context.MODE_PRIVATE).getLong("DbTime", 0);
        assertTrue(lTime >= lStart && lTime <= System.currentTimeMillis() / 1000);

        activity.findViewById(R.id.button1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedImportShowsErrorAndKeepsEarlierList() throws Exception {
        // Each row pairs a book text with the exact message expected. The third row shows that an
        // empty line gives a general error, not a format error.
        String[][] cases = {
            { "1|A\nno bar\n", "Invalid format [ no bar ] at line 2" },
            { "# xx\n1|A\n", "Invalid language code [ # xx ] at line 1" },
            { "1|A\n\n2|B\n", "Internal Error!!!" },
            { "1|A\nx\n", "Invalid format [ x ] at line 2" },
        };
        // This list exists before any of the failures, and every failed import must leave it
        // untouched.
        writeList("eng|9|Earlier");
        for (String[] c : cases) {
            // The last path tried, so that its own message is the one shown.
            writeBook("sdcard/cavsbook.txt", c[0]);
            assertEquals(c[1], message(StartUpdateList.launch()));
            assertEquals(Arrays.asList("eng|9|Earlier"), listLines());
        }

        // With no book left at any path, only the start of the message is checked.
        Files.delete(new File(card.getRoot(), "sdcard/cavsbook.txt").toPath());
        assertTrue(message(StartUpdateList.launch()).startsWith("Failed to open song list."));
        assertEquals(Arrays.asList("eng|9|Earlier"), listLines());

        // A removed card gives its own message and still keeps the list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("SDCARD not availble!!!", message(StartUpdateList.launch()));
        assertEquals(Arrays.asList("eng|9|Earlier"), listLines());
        // None of the failed imports sets the flag that setUp cleared.
        assertFalse(CavsReservSysII.mbSongListUpdated);
    }

    @Test
    public void badBookFallsBackToNextPath() throws Exception {
        writeBook("cavsbook.txt", "1|A\nno bar\n");
        // The root file is tried before tflash, and its format error makes the import fall back to
        // tflash instead of stopping.
        writeBook("tflash/cavsbook.txt", "7|Good\n");

        assertEquals("Song list updated!!!", message(StartUpdateList.launch()));
        assertEquals(Arrays.asList("eng|7|Good"), listLines());
    }

    private void writeBook(String strPath, String strText) throws IOException {
        File file = new File(card.getRoot(), strPath);
        // Creates subdirectories such as tflash and sdcard before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), strText.getBytes(StandardCharsets.UTF_8));
    }

    private void writeList(String strLine) throws IOException {
        // Seeds the private song list file as if an earlier import had written it.
        Files.write(context.getFileStreamPath(SongDb.LIST_DB_FILE).toPath(),
                Arrays.asList(strLine), StandardCharsets.UTF_8);
    }

    private List<String> listLines() throws IOException {
        return Files.readAllLines(context.getFileStreamPath(SongDb.LIST_DB_FILE).toPath(),
                StandardCharsets.UTF_8);
    }

    private static String message(Activity activity) {
        return ((TextView)activity.findViewById(R.id.textView1)).getText().toString();
    }
}
