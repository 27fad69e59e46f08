/*
 * Checks transmitting. Text from the TX window, queued files, abort and beacons must all be keyed
 * to the speaker. The recorded sound is split into runs of tone and gap and compared by dot length
 * and frequency. The TX lamp is read by reflection from a private field of MainActivity, and
 * progress is the text of the TX progress line. Setup waits for the TX label, so the service is
 * running before each test.
 */
package com.zaltavex.cwget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zaltavex.cwget.stubs.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

/** Transmit: typed text keyed at the TX frequency and speed, the TX state, queue, abort, beacon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransmitTest {
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        PhoneHost.microphone(new short[0]);
        main = PhoneHost.launch();
        // The label is longer than 3 characters once a value follows "TX:".
        Radio.waitFor(() -> PhoneHost.text(main.get(), R.id.tvTxFreqCurr).length() > 3, 3000);
    }

    @After
    public void stop() {
        PhoneHost.shutdown(main);
    }

    /** The TX lamp the main screen shows: 0 grey, 2 or 4 red. */
    private int lamp() {
        try {
            // The field is private, so reflection is needed; a missing field becomes an
            // AssertionError rather than an unexplained error.
            Field f = MainActivity.class.getDeclaredField("TxLampState");
            f.setAccessible(true);
            return f.getInt(main.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String progress() {
        return PhoneHost.text(main.get(), R.id.etTxProgress);
    }

    @Test
    public void sendButtonKeysTextAtTxFrequencyAndSpeed() throws Exception {
        Radio.setting("i_tx_speed", 59);
        ((EditText) main.get().findViewById(R.id.etTxWindow)).setText("te s#t");
        main.get().findViewById(R.id.sendButton).performClick();
        // Keying has begun once the progress line is not blank; text from the TX window lights the
        // lamp as 2.
        assertTrue(Radio.waitFor(() -> progress().trim().length() > 0, 3000));
        assertEquals(2, lamp());
        // "te s#t" shows as "TE ST": letters are uppercased and '#' is not sent.
        assertTrue(Radio.waitFor(() -> progress().endsWith("TE ST"), 3000));
        assertTrue(Radio.waitFor(() -> lamp() == 0, 3000));
        // When sending is done the progress line holds exactly 64 characters.
        assertEquals(64, progress().length());
        short[] sound = Radio.speaker();
        List<int[]> runs = Radio.runs(sound);
        assertEquals("- . / ... -", Radio.dotsAndDashes(runs, 220));
        // 60 WPM: a dot of 20 ms is 220 samples; dash 3 dots, gaps of 1, 3 and 7 dots.
        int dot = runs.get(2)[1];
        assertEquals(220, dot, 40);
        assertEquals(3 * 220, runs.get(0)[1], 40);
        assertEquals(3 * 220, runs.get(1)[1], 40);
        assertEquals(7 * 220, runs.get(3)[1], 40);
        assertEquals(220, runs.get(5)[1], 40);
        // The first 600 samples must be a 1000 Hz tone, within 20 Hz, matching the TX label.
        assertEquals(1000, Radio.hz(sound, 0, 600), 20);
    }

    @Test
    public void queuedTextsAreKeyedInOrderAtNewTxFrequency() throws Exception {
        Radio.setting("i_tx_speed", 59);
        // A value of 15000 here gives the 1500 Hz tone checked below.
        Radio.command("com.zaltavex.cwget.cmd.txfreq=15000");
        PhoneHost.pump(300);
        // Each call queues one file; the two must be keyed in order, and queued sending shows lamp
        // 4 rather than 2.
        MainActivity.SaveFileToSend("TM", "WINDOWS-1251");
        MainActivity.SaveFileToSend("O", "WINDOWS-1251");
        assertTrue(Radio.waitFor(() -> lamp() == 4, 3000));
        assertTrue(Radio.waitFor(() -> progress().endsWith("TMO"), 4000));
        short[] sound = Radio.speaker();
        assertEquals("- -- ---", Radio.dotsAndDashes(Radio.runs(sound), 220));
        assertEquals(1500, Radio.hz(sound, 0, 600), 25);
    }

    @Test
    public void abortStopsToneAndDropsQueue() throws Exception {
        // The long first text makes sure abort comes in the middle of sending, so the second text
        // must never be keyed.
        MainActivity.SaveFileToSend("TTTTTTTTTTTTTTTTTTTT", "WINDOWS-1251");
        MainActivity.SaveFileToSend("EEEE", "WINDOWS-1251");
        assertTrue(Radio.waitFor(() -> progress().endsWith("TT"), 3000));
        main.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_abort_tx));
        assertTrue(Radio.waitFor(() -> lamp() == 0, 2000));
        int length = Radio.speaker().length;
        PhoneHost.pump(1500);
        // Over the 1.5 s after abort, less than RATE / 2 (5512 samples, half a second) may reach
        // the speaker.
        assertTrue(Radio.speaker().length - length < PhoneHost.RATE / 2);
        assertTrue(progress().trim().length() < 10);
        // Abort also empties the queue directory.
        assertEquals(0, MainActivity.fToSendDir.list().length);
    }

    @Test
    public void beaconNowKeysTextStoredInBeaconSettings() throws Exception {
        Radio.setting("i_tx_speed", 59);
        ActivityController<BeaconSettingsActivity> beacon = Robolectric.buildActivity(BeaconSettingsActivity.class).setup();
        ((EditText) beacon.get().findViewById(R.id.etBeaconMessage)).setText("ET");
        // Apply stores the message; the menu item then keys it at once.
        beacon.get().findViewById(R.id.beaApplyButton).performClick();
        main.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_send_beacon));
        assertTrue(Radio.waitFor(() -> progress().endsWith("ET"), 3000));
        // The pump lets the rest of the tone reach the speaker before its runs are read.
        PhoneHost.pump(300);
        assertEquals(". -", Radio.dotsAndDashes(Radio.runs(Radio.speaker()), 220));
    }

    @Test
    public void enabledBeaconIsKeyedWhenItsPeriodHasPassed() throws Exception {
        Radio.setting("i_tx_speed", 59);
        BeaconSettingsActivity.SaveMessageBody("TT", "beacon_body.txt");
        PhoneHost.pump(1000);
        // While the beacon is off, nothing is keyed even though a body is stored.
        assertEquals("", progress().trim());
        // A timeout of 0 means the period has already passed once the beacon is enabled.
        Radio.setting("bea_timeout", 0);
        Radio.setting("bea_enable", 1);
        assertTrue(Radio.waitFor(() -> progress().endsWith("TT"), 3000));
    }
}
