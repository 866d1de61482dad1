/*
 * Runs an activity that reads a song list text file from external storage, checks it, and rewrites
 * it into a private app file, showing a horizontal progress dialog while it works. The worker
 * thread reports to the UI thread through a Handler with four message codes: count messages set
 * the dialog's maximum, status messages advance it, and done or error messages dismiss it and show
 * the result text. Each file is read in two passes, the first to check and count every line and
 * the second to write the output. A line starting with "# " switches the current language code,
 * and any other line must contain a '|' separator. The field mstrError carries the failure text
 * from the worker to the handler.
 */
package com.selvovan.cavsrsII;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class UpdateList extends Activity {
    /**
     * Gates the Log.d output of every 64th (or 8th) processed line; while false, nothing is
     * logged.
     */
    private static boolean bDbg = false;
    /**
     * Codes the worker posts to the handler; for the Count and Status codes, arg1 carries the line
     * total or the number of lines processed so far.
     */
    private static final int MsgListUpdateDone = 1;
    private static final int MsgListUpdateError = 2;
    private static final int MsgListUpdateCount = 3;
    private static final int MsgListUpdateStatus = 4;

    private static TextView mtextMsg;
    /**
     * Non-null only while an update runs; the handler checks for null, so messages that arrive
     * after dismissal change nothing.
     */
    private ProgressDialog mdlgProg;
    /**
     * Written by the worker thread and read on the UI thread in the error case; when it is null,
     * the label keeps its current text.
     */
    private String mstrError;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_list);

        mtextMsg = findViewById(R.id.textView1);
        Button button = findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UpdateList.this.finish();
            }
        });
        // The update starts as soon as the activity is created; the button only closes the
        // activity and does not stop the thread.
        generateSongList();
    }

    /**
     * Created with the no-argument constructor during activity construction, so handleMessage runs
     * on the main thread and may touch the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MsgListUpdateDone:
                if (mdlgProg != null) {
                    mdlgProg.dismiss();
                    mdlgProg = null;
                    // The success text is set only if the dialog was still showing.
                    mtextMsg.setText("Song list updated!!!");
                }
                break;

            case MsgListUpdateError:
                if (mdlgProg != null) {
                    mdlgProg.dismiss();
                    mdlgProg = null;
                    if (mstrError != null)
                        mtextMsg.setText(mstrError);
                }
                break;

            case MsgListUpdateCount:
                if (mdlgProg != null) {
                    // Count messages arrive repeatedly during the first pass, so the bar's maximum
                    // grows in steps until the final total is sent.
                    mdlgProg.setMax(msg.arg1);
                    mdlgProg.setProgress(0);
                }
                break;

            case MsgListUpdateStatus:
                if (mdlgProg != null)
                    mdlgProg.setProgress(msg.arg1);
                break;
            }
        }
    };

    /**
     * Turns the boolean from updateSongList into a Done or Error message; a runtime exception
     * thrown while parsing is also caught here and reported with its text.
     */
    private Runnable updateListThread  = new Runnable() {
        public void run() {
            boolean bRet;

            try {
                bRet = updateSongList();
                if (bRet) {
                    handler.sendMessage(handler.obtainMessage(MsgListUpdateDone));
                    // Sets the shared flag only on success, after Done has been posted.
                    CavsReservSysII.mbSongListUpdated = true;
                } else {
                    handler.sendMessage(handler.obtainMessage(MsgListUpdateError));
                }
            } catch (Exception e) {
                mstrError = "Failed to update song list. " + e.toString();
                handler.sendMessage(handler.obtainMessage(MsgListUpdateError));
            }
        }
    };

    private void generateSongList() {
        // The dialog is created before the thread starts, so the handler finds it non-null; it
        // cannot be cancelled, so the user cannot dismiss it mid-update.
        mdlgProg = new ProgressDialog(this);
        mdlgProg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mdlgProg.setMessage("Updating list from SD Card...");
        mdlgProg.setCancelable(false);
        mdlgProg.show();
        Thread thread = new Thread(null, updateListThread);
        thread.start();
    }

    /**
     * Accepts a read-only mount because the source is only read; the output goes to internal
     * storage.
     */
    private boolean updateSongList() {
        boolean bExternalStorageAvailable;

        mstrError = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            bExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            bExternalStorageAvailable = true;
        } else {
            bExternalStorageAvailable = false;
        }
        if (!bExternalStorageAvailable) {
            mstrError = "SDCARD not availble!!!";
            return false;
        }

        // Tries four candidate paths in order and stops at the first that parses fully; each
        // failed attempt overwrites mstrError, so after four failures the text comes from the last
        // path tried.
        File file = new File("/sdcard", "/cavsbook.txt");
        if (updateBook(file))
            return(true);
        file = new File(Environment.getExternalStorageDirectory().
                getAbsolutePath(), "/cavsbook.txt");
        if (updateBook(file))
            return(true);
        file = new File(Environment.getExternalStorageDirectory().
                getAbsolutePath(), "/tflash/cavsbook.txt");
        if (updateBook(file))
            return(true);
        file = new File(Environment.getExternalStorageDirectory().
                getAbsolutePath(), "/sdcard/cavsbook.txt");
        if (updateBook(file))
            return(true);
        return(false);
    }

    /**
     * Returns true only after both passes succeed, the output file is written, and the update time
     * is recorded; any format problem returns false with mstrError set.
     */
    private boolean updateBook(File file) {
        String strLang = "eng";
        int lno;
        String buf, strMark;

        mstrError = "";
        try {
            FileInputStream fis;
            BufferedReader reader;
            fis = new FileInputStream(file);
            reader = new BufferedReader(
                    new InputStreamReader(fis, "UTF8"), 4096);
            lno = 0;
            for ( ;; ) { // count lines
                buf = reader.readLine();
                if (buf == null)
                    break;
                ++lno;
                // A single empty line rejects the whole file.
                if (buf.length() <= 0) {
                    mstrError = "Internal Error!!!";
                    fis.close();
                    return false;
                }
                if ((lno % 100) == 0)
                    handler.sendMessage(handler.obtainMessage(MsgListUpdateCount,
                            lno, 0, 0));
                char c = buf.charAt(0);
                // A byte order mark can survive UTF-8 decoding as the first character of the first
                // line, so it is removed before the prefix test.
                if (c == '\uFEFF' || c == '\uFFFE') // unicode mark
                    buf = buf.substring(1);
                // Math.min keeps a one-character line from overrunning substring.
                strMark = buf.substring(0, Math.min(2, buf.length()));
                if (strMark.equals("# ")) {
                    // For example, "# eng" sets the language to "eng"; a code that
                    // validLanguageCode maps to null rejects the file.
                    if (CvUtils.validLanguageCode(buf.substring(2)) == null) {
                        mstrError = "Invalid language code [ " + buf + " ] at line " + lno;
                        fis.close();
                        return false;
                    }
                    strLang = buf.substring(2);
                } else {
                    if (buf.indexOf('|') < 0) {
                        mstrError = "Invalid format [ " + buf + " ] at line " + lno;
                        fis.close();
                        return false;
                    }
                }
                // Sleeping 50 ms every 500 lines gives other threads time during long files.
                if ((lno % 500) == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // done counting
            fis.close();
            // Sends the exact total so the bar's maximum equals the number of lines the second
            // pass will count.
            handler.sendMessage(handler.obtainMessage(MsgListUpdateCount, lno, 0, 0));

            fis = new FileInputStream(file);
            reader = new BufferedReader(
                    new InputStreamReader(fis, "UTF8"), 4096);
            // MODE_PRIVATE replaces any existing list file, so a failure part-way leaves a partly
            // written file.
            OutputStream fos = getApplicationContext().
                    openFileOutput(SongDb.LIST_DB_FILE, Context.MODE_PRIVATE);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
            // Restores the default language, because the second pass reads from the top again.
            strLang = "eng";
            int cnt = 0;
            for ( ;; ) {
                buf = reader.readLine();
                if (buf == null)
                    break;
                char c = buf.charAt(0);
                if (c == '\uFEFF' || c == '\uFFFE') // unicode mark
                    buf = buf.substring(1);

                strMark = buf.substring(0, 2);
                if (strMark.equals("# ")) {
                    if (CvUtils.validLanguageCode(buf.substring(2)) == null) {
                        fis.close();
                        fos.close();
                        return false;
                    }
                    strLang = buf.substring(2);
                } else {
                    int i, j;
                    String strNumber;
                    String strTitle;
                    String strArtist;

                    i = buf.indexOf('|');
                    if (i < 0) {
                        fis.close();
                        fos.close();
                        return false;
                    }
                    // For "123|Title|Artist", i is 3 and j is 9, giving number "123", title
                    // "Title" and artist "Artist"; a line with one bar, like "123|Title", gets an
                    // empty artist.
                    j = buf.indexOf('|', i + 1);
                    if (j < 0) {
                        strNumber = buf.substring(0, i);
                        strTitle = buf.substring(i + 1);
                        strArtist = "";
                    } else {
                        strNumber = buf.substring(0, i);
                        strTitle = buf.substring(i + 1, j);
                        strArtist = buf.substring(j + 1);
                    }
                    // Writes the language, a bar, and the whole line unchanged, e.g.
                    // "eng|123|Title|Artist".
                    out.write(strLang);
                    out.write("|");
                    out.write(buf);
                    out.newLine();
                }
                // Counts language lines too, matching the first pass's total, so progress reaches
                // the maximum.
                ++cnt;
                if ((cnt % 64) == 0) {
                    if (bDbg)
                        Log.d("FILE", "Line " + cnt + "] " + buf);
                    handler.sendMessage(handler.obtainMessage(MsgListUpdateStatus,
                            cnt, 0, 0));
                }
                if ((cnt % 1000) == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The writer is never closed, so this flush is what pushes its buffered characters
            // into fos before fos closes.
            out.flush();
            fos.flush();
            fis.close();
            fos.close();
            CavsApplication app = (CavsApplication)getApplicationContext();
            // Stores the update time in seconds since the epoch.
            app.updateDbTime(System.currentTimeMillis() / 1000);
        } catch (IOException e) {
            mstrError = "Failed to open song list. " + e.toString();
            return false;
        }
        return true;
    }

    /**
     * Reads the same format from a path relative to the external storage directory, but requires
     * two bars on every data line and loads entries into a temporary table of SongListDb instead
     * of a file.
     */
    private boolean updateBookDb(String filename) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(path, filename);
        String strLang = "eng";
        int lno;
        String buf, strMark;

        mstrError = "";
        try {
            FileInputStream fis;
            BufferedReader reader;
            fis = new FileInputStream(file);
            reader = new BufferedReader(
                    new InputStreamReader(fis, "UTF8"));
            lno = 0;
            for ( ;; ) { // count lines
                buf = reader.readLine();
                if (buf == null)
                    break;
                ++lno;
                if (buf.length() <= 0) {
                    mstrError = "Internal Error!!!";
                    fis.close();
                    return false;
                }
                // Reports the count and sleeps every 1000 lines, less often than updateBook does.
                if ((lno % 1000) == 0)
                    handler.sendMessage(handler.obtainMessage(MsgListUpdateCount,
                            lno, 0, 0));
                char c = buf.charAt(0);
                if (c == '\uFEFF' || c == '\uFFFE') // unicode mark
                    buf = buf.substring(1);
                strMark = buf.substring(0, Math.min(2, buf.length()));
                if (strMark.equals("# ")) {
                    if (CvUtils.validLanguageCode(buf.substring(2)) == null) {
                        mstrError = "Invalid language code [ " + buf + " ] at line " + lno;
                        fis.close();
                        return false;
                    }
                    strLang = buf.substring(2);
                } else {
                    int i = buf.indexOf('|');
                    if (i < 0) {
                        mstrError = "Invalid format [ " + buf + " ] at line " + lno;
                        fis.close();
                        return false;
                    }
                    // Unlike updateBook, a line with only one bar is rejected here.
                    i = buf.indexOf('|', i + 1);
                    if (i < 0) {
                        mstrError = "Invalid format [ " + buf + " ] at line " + lno;
                        fis.close();
                        return false;
                    }
                }
                if ((lno % 1000) == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // done counting
            fis.close();
            handler.sendMessage(handler.obtainMessage(MsgListUpdateCount, lno, 0, 0));

            SongListDb db = new SongListDb(getApplicationContext());
            // The temporary table is opened only after the whole file passes checks.
            db.openTmpDb();
            fis = new FileInputStream(file);
            reader = new BufferedReader(
                    new InputStreamReader(fis, "UTF8"), 4096);
            strLang = "eng";
            int cnt = 0;
            for ( ;; ) {
                buf = reader.readLine();
                if (buf == null)
                    break;
                char c = buf.charAt(0);
                if (c == '\uFEFF' || c == '\uFFFE') // unicode mark
                    buf = buf.substring(1);

                strMark = buf.substring(0, 2);
                if (strMark.equals("# ")) {
                    if (CvUtils.validLanguageCode(buf.substring(2)) == null) {
                        db.close();
                        fis.close();
                        return false;
                    }
                    strLang = buf.substring(2);
                } else {
                    int i, j;
                    String strNumber;
                    String strTitle;
                    String strArtist;

                    i = buf.indexOf('|');
                    if (i < 0) {
                        db.close();
                        fis.close();
                        return false;
                    }
                    j = buf.indexOf('|', i + 1);
                    if (j < 0) {
                        db.close();
                        fis.close();
                        return false;
                    }
                    strNumber = buf.substring(0, i);
                    strTitle = buf.substring(i + 1, j);
                    strArtist = buf.substring(j + 1);
                    // Each data line becomes one row; the fifth argument is always an empty
                    // string.
                    db.insertTempEntry(strLang, strNumber, strTitle, strArtist, "");
                }
                ++cnt;
                // Status is reported every 8 lines and the thread sleeps every 64, because each
                // line is a database insert.
                if ((cnt % 8) == 0) {
                    if (bDbg)
                        Log.d("FILE", "Line " + cnt + "] " + buf);
                    handler.sendMessage(handler.obtainMessage(MsgListUpdateStatus,
                            cnt, 0, 0));
                }
                if ((cnt % 64) == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // replace is reached only after every line was inserted; each early return closes the
            // database without calling it.
            db.replace();
            db.close();
            fis.close();
            CavsApplication app = (CavsApplication)getApplicationContext();
            app.updateDbTime(System.currentTimeMillis() / 1000);
        } catch (IOException e) {
            // Reports the file name instead of the exception text.
            mstrError = "Failed to open song list. [" + filename + "]";
            return false;
        }
        return true;
    }
}
