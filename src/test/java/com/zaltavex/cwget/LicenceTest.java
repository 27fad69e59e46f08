/*
 * Robolectric checks of the licence side. A launch with no stored key shows a DEMO title and
 * resets rx_freq_hz to 1000. The RegActivity save button refuses bad names and keys with a message
 * and stores no reg_code. FchatUtils.checkRegData returns nonzero both without stored data and
 * with a stored key that fails its check. The key-symbol decoder and CRC-16 give fixed values.
 */
package com.zaltavex.cwget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.zaltavex.cwget.stubs.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The activation screen's refusals and DEMO mode; no key is ever made or accepted here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicenceTest {

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void withoutKeyMainScreenRunsInDemoWithDefaultSettings() throws Exception {
        // Seeding 1500 lets the later check of 1000 show that the DEMO launch replaced the stored
        // receive frequency.
        prefs(MainActivity.HFP_PREFERENCES).edit().putInt("rx_freq_hz", 1500).commit();
        PhoneHost.microphone(new short[0]);
        ActivityController<MainActivity> main = PhoneHost.launch();
        try {
            assertTrue(main.get().getActionBar().getTitle().toString().endsWith("(DEMO)"));
            assertEquals(1000, prefs(MainActivity.HFP_PREFERENCES).getInt("rx_freq_hz", 0));
        } finally {
            PhoneHost.shutdown(main);
        }
    }

    /**
     * Types the name and key into a fresh RegActivity, presses save, and returns the status text
     * of tvRegProcess.
     */
    private static String save(String name, String key) {
        ActivityController<RegActivity> reg = Robolectric.buildActivity(RegActivity.class).setup();
        ((EditText) reg.get().findViewById(R.id.etRegName)).setText(name);
        ((EditText) reg.get().findViewById(R.id.etKey)).setText(key);
        reg.get().findViewById(R.id.regSaveButton).performClick();
        // Runs the tasks queued on the main looper, so a message posted by the save handler is
        // shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return PhoneHost.text(reg.get(), R.id.tvRegProcess);
    }

    @Test
    public void activationScreenSaysWhyKeyIsRefused() {
        String key25 = "23456-789AB-CDEFG-HJKLM-NPQRS";
        // A two-letter name and a name with the non-ASCII é are both refused as names, although
        // the key has a valid length.
        assertTrue(save("AB", key25).contains("Invalid RegName!"));
        assertTrue(save("Op\u00e9rateur", key25).contains("Invalid RegName!"));
        // 24 symbols and 26 symbols are both wrong lengths. A '1' in the last place is also
        // reported as a length error, so '1' is not counted as a key symbol.
        assertTrue(save("Operator", "23456-789AB-CDEFG-HJKLM-NPQR").contains("Invalid activation key length!"));
        assertTrue(save("Operator", key25 + "T").contains("Invalid activation key length!"));
        assertTrue(save("Operator", "23456-789AB-CDEFG-HJKLM-NPQR1").contains("Invalid activation key length!"));
        // With a good name and 25 symbols, the key itself fails its check.
        assertTrue(save("Operator", key25).contains("Invalid activation key!"));
        // None of the refusals above stored a reg_code.
        assertEquals("", prefs(MainActivity.APP_PREFERENCES).getString("reg_code", ""));
    }

    @Test
    public void storedKeyFailingItsCheckIsRefused() {
        Context app = RuntimeEnvironment.getApplication();
        assertNotEquals(0, FchatUtils.checkRegData("test", app));
        prefs(MainActivity.APP_PREFERENCES).edit().putString("reg_name", "Operator")
                .putString("reg_code", "23456-789AB-CDEFG-HJKLM-NPQRS").commit();
        assertNotEquals(0, FchatUtils.checkRegData("test", app));
    }

    @Test
    public void keySymbolsAndCrcFollowTheirRules() {
        byte[] raw = new byte[32];
        // Spaces and dashes are skipped, so "234 56-789AB" gives 10 symbols, with '2' mapped to 0
        // and the tenth symbol 'B' to 9.
        assertEquals(10, FchatUtils.DecodeToRaw("234 56-789AB", raw, 26));
        assertEquals(0, raw[0]);
        assertEquals(9, raw[9]);
        // Thirty 'Z' symbols give a count of 30, and 'Z' maps to 31.
        assertEquals(30, FchatUtils.DecodeToRaw("ZZZZZ-ZZZZZ-ZZZZZ-ZZZZZ-ZZZZZ-ZZZZZ", raw, 26));
        assertEquals(31, raw[25]);
        int crc = 0xFFFF;
        // crc16ccit folds one byte into the running value. Starting from 0xFFFF over "123456789"
        // it must give 0x29B1, the standard check value of CRC-16/CCITT-FALSE.
        for (byte b : "123456789".getBytes()) crc = FchatUtils.crc16ccit(b, crc);
        assertEquals(0x29B1, crc);
    }
}
