/*
 * Robolectric checks of BeaconSettingsActivity. One check edits the three fields, presses apply,
 * and expects the screen to finish with values in two preference files and a beacon body file. The
 * other check presses cancel and expects nothing stored. MainActivity.doInit runs with the test
 * application before each check.
 */
package com.zaltavex.cwget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** The beacon settings screen loads and stores the beacon text, switch and period. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeaconSettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void init() {
        // Runs ahead of building the screen in every check, so the screen starts from the
        // application's initial state.
        MainActivity.doInit(app);
    }

    @Test
    public void applyStoresSettingsAndBeaconBodyAndBumpsCounter() throws Exception {
        SharedPreferences ext = app.getSharedPreferences(MainActivity.HFP_PREFERENCES, Context.MODE_PRIVATE);
        ActivityController<BeaconSettingsActivity> screen = Robolectric.buildActivity(BeaconSettingsActivity.class).setup();
        EditText text = screen.get().findViewById(R.id.etBeaconMessage);
        EditText period = screen.get().findViewById(R.id.etBeaconTimeout);
        CheckBox enable = screen.get().findViewById(R.id.cbBeaconEnable);
        // A fresh screen shows these defaults: the text "= Hello world =", a period of 30 and the
        // beacon switched off.
        assertEquals("= Hello world =", text.getText().toString());
        assertEquals("30", period.getText().toString());
        assertEquals(false, enable.isChecked());

        text.setText("CQ \u0414\u0415");
        period.setText("5");
        enable.setChecked(true);
        screen.get().findViewById(R.id.beaApplyButton).performClick();
        assertTrue(screen.get().isFinishing());
        // The switch is stored as an int, 1 when checked, and the typed "5" is stored as the int
        // 5.
        assertEquals(1, ext.getInt("bea_enable", 0));
        assertEquals(5, ext.getInt("bea_timeout", 0));
        // ch_counter is read with a default of 1, so 2 means apply added exactly one to an unset
        // counter, the same bump Radio.setting makes.
        assertEquals(2, ext.getInt("ch_counter", 1));
        // The message text goes to APP_PREFERENCES, while the switch, period and counter go to
        // HFP_PREFERENCES.
        assertEquals("CQ \u0414\u0415", app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .getString("beacon_message", ""));
        byte[] body = Files.readAllBytes(new File(MainActivity.fWorkDir, "beacon_body.txt").toPath());
        // The body is written in WINDOWS-1251: "CQ " takes 3 bytes and each of the two Cyrillic
        // letters takes 1, giving the 5 bytes checked next, where UTF-8 would give 7.
        assertEquals("CQ \u0414\u0415", new String(body, "WINDOWS-1251"));
        assertEquals(5, body.length);
    }

    @Test
    public void cancelStoresNothing() {
        ActivityController<BeaconSettingsActivity> screen = Robolectric.buildActivity(BeaconSettingsActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.etBeaconMessage)).setText("X");
        screen.get().findViewById(R.id.beaCancelButton).performClick();
        assertTrue(screen.get().isFinishing());
        // The "none" default proves the key was never written, not merely written empty.
        assertEquals("none", app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .getString("beacon_message", "none"));
    }
}
