/*
 * Receive checks at two levels. The end-to-end checks launch MainActivity through PhoneHost, feed
 * synthetic microphone audio from Radio, send socket commands, and wait on on-screen text. The
 * unit checks drive GpsService.MorseDecoder tick by tick through decode(). They also read
 * GpsService.Spectrum frames with u16 as little-endian 16-bit fields.
 */
package com.zaltavex.cwget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.zaltavex.cwget.stubs.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Receive: decoding at the RX frequency, tuning, and the rules the decoder and frames rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiveTest {

    @Test
    public void morseAtRxFrequencyShowsInRxWindow() throws Exception {
        PhoneHost.microphone(new short[0]);
        ActivityController<MainActivity> main = PhoneHost.launch();
        try {
            // Morse at 20 wpm on a 1000 Hz carrier, the receive frequency the check expects the
            // screen to decode at, is swapped in after launch.
            PhoneHost.microphone(Radio.morse("CQ DE PARIS", 20, 1000));
            assertTrue(Radio.waitFor(() -> PhoneHost.text(main.get(), R.id.etRxWindow).contains("CQ DE PARIS"), 8000));
        } finally {
            PhoneHost.shutdown(main);
        }
    }

    @Test
    public void afcAndGtmMoveRxOntoToneAndLevelBarFollows() throws Exception {
        PhoneHost.microphone(Radio.tone(1040, 30));
        ActivityController<MainActivity> main = PhoneHost.launch();
        try {
            ProgressBar level = main.get().findViewById(R.id.pbVolume);
            // A level above 4 shows the 1040 Hz audio is reaching the level bar.
            assertTrue(Radio.waitFor(() -> level.getProgress() > 4, 3000));
            Radio.command("com.zaltavex.cwget.cmd.makeafc");
            // makeafc moves RX from its starting frequency onto the 1040 Hz tone; the display has
            // two leading spaces.
            assertTrue(Radio.waitFor(() -> PhoneHost.text(main.get(), R.id.tvRxFreqCurr).equals("  RX:1040"), 3000));
            PhoneHost.microphone(Radio.tone(1500, 30));
            // Running 1.5 seconds of the new 1500 Hz audio lets it reach the receiver before
            // makegtm acts on it.
            PhoneHost.pump(1500);
            Radio.command("com.zaltavex.cwget.cmd.makegtm");
            assertTrue(Radio.waitFor(() -> PhoneHost.text(main.get(), R.id.tvRxFreqCurr).equals("  RX:1500"), 3000));
            Radio.command("com.zaltavex.cwget.cmd.rxfreq=8000");
            // rxfreq=8000 shows RX:800 and txfreq=12000 shows TX:1200, so command values are
            // tenths of a hertz.
            assertTrue(Radio.waitFor(() -> PhoneHost.text(main.get(), R.id.tvRxFreqCurr).equals("  RX:800"), 3000));
            Radio.command("com.zaltavex.cwget.cmd.txfreq=12000");
            assertTrue(Radio.waitFor(() -> PhoneHost.text(main.get(), R.id.tvTxFreqCurr).equals("TX:1200"), 3000));
        } finally {
            PhoneHost.shutdown(main);
        }
    }

    /** Feeds a decoder a key pattern: positive numbers are marks, negative gaps, in dots of dotMs. */
    private static String decode(GpsService.MorseDecoder d, double dotMs, int... dots) {
        for (int n : dots) {
            // Each element lasts |n| dots, rounded to whole decoder ticks; marks feed amplitude
            // 0.5 and gaps 0.0.
            int ticks = (int) Math.round(Math.abs(n) * dotMs / GpsService.MorseDecoder.TICK_MS);
            for (int i = 0; i < ticks; i++) d.tick(n > 0 ? 0.5 : 0.0);
        }
        // take returns only the text since the previous take, as the second decode in the timing
        // check returns just the marker without "AN".
        return d.take();
    }

    @Test
    public void timingGivesLettersWordGapsAndMarkerForUnknownCode() {
        GpsService.MorseDecoder d = new GpsService.MorseDecoder();
        d.setSpeedLock(false, 0, 69);
        // A (.-), letter gap, N (-.), word gap, then ........ which is no code, and a click.
        assertEquals("AN ", decode(d, 60, 1, -1, 3, -3, 3, -1, 1, -7));
        assertEquals("*", decode(d, 60, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -7).trim());
        // A single mark tick followed by ten dots of silence yields no text, being too short to
        // count as a dot.
        d.tick(0.5);
        assertEquals("", decode(d, 60, -10));
    }

    @Test
    public void dotEstimateFollowsSpeedAndSpeedLockBoundsIt() {
        GpsService.MorseDecoder free = new GpsService.MorseDecoder();
        free.setSpeedLock(false, 0, 69);
        String paris = "PARIS";
        // Standard PARIS timing: P is 11 dots plus a 3-dot gap, then A 5+3, R 7+3, I 3+3 and S
        // 5+7, or 50 dots in all; a 120 ms dot is 10 wpm because 1200/120 = 10.
        int[] p = {1, -1, 3, -1, 3, -1, 1, -3, 1, -1, 3, -3, 1, -1, 3, -1, 1, -3, 1, -1, 1, -3, 1, -1, 1, -1, 1, -7};
        decode(free, 120, p);
        decode(free, 120, p);
        // The first two passes let the free-running estimate settle; the third must decode
        // cleanly.
        assertEquals(paris + " ", decode(free, 120, p));
        assertEquals(120, free.dotMs, 15);

        GpsService.MorseDecoder locked = new GpsService.MorseDecoder();
        locked.setSpeedLock(true, 14, 29);
        decode(locked, 120, p);
        // Locked to 14..29, the 10 wpm signal is held at a 1200/15 = 80 ms dot; a lock of 39..49
        // gives 1200/40 = 30 ms.
        assertEquals(1200.0 / 15, locked.dotMs, 0.01);
        locked.setSpeedLock(true, 39, 49);
        assertEquals(1200.0 / 40, locked.dotMs, 0.01);
    }

    @Test
    public void squelchKeepsWeakSignalUp() {
        GpsService.MorseDecoder d = new GpsService.MorseDecoder();
        d.setSquelch(600000);
        // At a squelch of 600000 the 0.5-amplitude marks give no letter, while 6000 lets the same
        // A through.
        assertEquals("", decode(d, 60, 1, -1, 3, -7));
        d.setSquelch(6000);
        assertEquals("A ", decode(d, 60, 1, -1, 3, -7));
    }

    @Test
    public void frameLayoutHoldsHeaderFrequenciesSquelchAndSpectra() {
        GpsService.Spectrum s = new GpsService.Spectrum();
        short[] tone = Radio.tone(1000, 0.3);
        for (short x : tone) s.add(x);
        s.compute();
        // The first two arguments come back as the fields at bytes 4 and 6; a third argument of 0
        // gives 32000 at byte 8, and 100000 gives 12000.
        byte[] f = s.frame(2972, 3567, 0);
        assertTrue(f.length > 2385);
        assertEquals(2, f[0]);
        assertEquals('W', f[1]);
        assertEquals('F', f[2]);
        assertEquals(13, f[3] & 0x0f);
        assertEquals(2972, u16(f, 4));
        assertEquals(3567, u16(f, 6));
        assertEquals(32000, u16(f, 8));
        assertEquals(12000, u16(s.frame(0, 0, 100000), 8));
        // 16000 of 32768 is about 6 dB down: level near 3700; far from the tone, nothing.
        assertEquals(3700, u16(f, 68 + 2 * 186), 800);
        assertEquals(30000, u16(f, 68 + 2 * 400));
        // A second spectrum block starts 1200 bytes after the first and reads higher at the tone's
        // bin.
        assertTrue(u16(f, 1268 + 2 * 186) > u16(f, 68 + 2 * 186));
        // The strongest point lies near 186*16-4 = 2972, the same value passed to frame.
        assertEquals(186 * 16 - 4, s.strongest(32, 558), 6);
    }

    /**
     * Little-endian unsigned read: the low byte comes first, masked so sign extension cannot leak
     * in.
     */
    private static int u16(byte[] f, int at) {
        return (f[at] & 0xff) | ((f[at + 1] & 0xff) << 8);
    }
}
