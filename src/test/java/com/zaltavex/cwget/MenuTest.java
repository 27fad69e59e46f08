/*
 * Robolectric checks of MainActivity's menus. Each check launches the phone through PhoneHost with
 * an empty microphone and shuts it down afterwards. list() pumps the phone and then digs the
 * ListView out of the latest dialog's view tree, and tap() clicks the row with the given text. The
 * checks cover the long-press menu of the send button, help opened through a FileProvider URI, and
 * the send-text-file action with its storage permission request and file chooser.
 */
package com.zaltavex.cwget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zaltavex.cwget.stubs.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The long-press menu, help through the FileProvider, and sending a text file via the chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        // Empty microphone input keeps the receiver from producing text while the menus are
        // exercised.
        PhoneHost.microphone(new short[0]);
        main = PhoneHost.launch();
    }

    @After
    public void stop() {
        // Being in @After, the shutdown runs even when a check fails, so the next check launches a
        // fresh phone.
        PhoneHost.shutdown(main);
    }

    /** The list that the latest dialog shows. */
    private ListView list() {
        // Pumping first lets a dialog posted by the preceding click exist before getLatestDialog
        // is asked for it.
        PhoneHost.pump(100);
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order that returns the first ListView found, or null when the
     * tree holds none.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void tap(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(text)) {
                // Clicks with a null view and the position as id, then pumps so the dialog's
                // handler and anything it posts run before the caller checks.
                list.performItemClick(null, i, i);
                PhoneHost.pump(100);
                return;
            }
        }
        // Failing with the missing text shows which menu entry was renamed or absent.
        throw new AssertionError("no entry " + text);
    }

    @Test
    public void longPressOnSendOpensMenuWhoseEntriesAct() {
        main.get().findViewById(R.id.sendButton).performLongClick();
        ListView menu = list();
        // The menu holds ten entries, with Help first.
        assertEquals(10, menu.getCount());
        assertEquals("Help", menu.getItemAtPosition(0).toString());
        tap(menu, "Beacon settings");
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BeaconSettingsActivity.class.getName(), started.getComponent().getClassName());

        main.get().findViewById(R.id.sendButton).performLongClick();
        PhoneHost.pump(100);
        // A second long press opens the same menu; cancel must start nothing, and null shows no
        // new activity was queued after the beacon screen's intent was taken.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PhoneHost.pump(100);
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());

        main.get().findViewById(R.id.sendButton).performLongClick();
        tap(list(), "Exit");
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void helpOffersCopiedPageToViewerThroughFileProvider() throws Exception {
        // Builds the URI the app is expected to hand out for help.html in its external files
        // folder, under the provider authority com.zaltavex.cwget.nogg.provider.
        File copy = new File(main.get().getExternalFilesDir(null), "help.html");
        Uri uri = FileProvider.getUriForFile(main.get(), "com.zaltavex.cwget.nogg.provider", copy);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/html");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.View";
        // Registers a fake viewer so an ACTION_VIEW intent for this URI and text/html resolves to
        // an activity here.
        shadowOf(main.get().getPackageManager()).addResolveInfoForIntent(view, viewer);

        main.get().findViewById(R.id.sendButton).performLongClick();
        tap(list(), "Help");
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(uri, started.getData());
        // The read-grant flag lets the viewer open the provider's file.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading back through the content resolver proves the page was copied to that location;
        // "AFC" is text the page contains.
        InputStream in = main.get().getContentResolver().openInputStream(uri);
        String page = new String(in.readAllBytes(), "UTF-8");
        in.close();
        assertTrue(page.contains("AFC"));
    }

    @Test
    public void sendTextFileAsksForStorageThenChooserQueuesChosenFile() throws Exception {
        // With read storage denied, the send-text-file action must request READ_EXTERNAL_STORAGE
        // rather than open the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_send_text_file));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);

        // Lays out storage as a texts folder holding cq.txt with "ET" and a notes.md at the root.
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root, "texts");
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "cq.txt"));
        out.write("ET".getBytes("US-ASCII"));
        out.close();
        new File(root, "notes.md").createNewFile();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_send_text_file));
        ListView chooser = list();
        // Inside texts/ the list holds ".." first, then cq.txt, two rows in all.
        tap(chooser, "texts/");
        assertEquals("..", chooser.getItemAtPosition(0).toString());
        assertEquals(2, chooser.getCount());
        tap(chooser, "cq.txt");
        // Choosing cq.txt queues its contents for sending, so "ET" must appear at the end of the
        // TX progress field within 5 seconds.
        assertTrue(Radio.waitFor(() -> PhoneHost.text(main.get(), R.id.etTxProgress).endsWith("ET"), 5000));

        // A chooser built on notes.md's path with a ".txt" filter leaves notes.md out but still
        // lists folders, as tapping texts/ shows.
        FileChooser onlyText = new FileChooser(main.get(), new File(root, "notes.md").getPath(), ".txt");
        onlyText.showDialog();
        ListView filtered = list();
        for (int i = 0; i < filtered.getCount(); i++) {
            assertTrue(!filtered.getItemAtPosition(i).toString().equals("notes.md"));
        }
        tap(filtered, "texts/");
        assertEquals("cq.txt", filtered.getItemAtPosition(1).toString());
    }
}
