/*
 * Edits the beacon settings. onResume fills the three fields from two preference files: the text
 * from hfp_settings, and on/off plus the period from hfp_ext_set. Cancel closes the screen without
 * saving. Apply writes the values back, copies the text to beacon_body.txt in the work folder,
 * bumps the change counter through SettingsActivity and then closes the screen.
 */
package com.zaltavex.cwget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Beacon settings: the beacon text (hfp_settings), beacon on/off and its period in minutes
 * (hfp_ext_set); values are loaded in onResume and written only by the Apply button.
 */
public class BeaconSettingsActivity extends Activity {
    public final static String LOGTAG="cwgetBeaconSettingsActivity";

    /**
     * Bound once in onCreate, so both onResume and the Apply listener can use them; onResume
     * always runs after onCreate.
     */
    private EditText etBeaconMessage, etBeaconTimeout;
    private CheckBox cbBeaconEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_settings);
        etBeaconMessage = (EditText) findViewById(R.id.etBeaconMessage);
        etBeaconTimeout = (EditText) findViewById(R.id.etBeaconTimeout);
        cbBeaconEnable = (CheckBox) findViewById(R.id.cbBeaconEnable);

        Button bt = (Button) findViewById(R.id.beaCancelButton);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing has been written yet, so finishing simply drops any edits.
                finish();
            }
        });

        bt = (Button) findViewById(R.id.beaApplyButton);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = etBeaconMessage.getText().toString();
                SharedPreferences pref_set=getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor ledit=pref_set.edit();
                ledit.putString("beacon_message", text);
                ledit.commit();
                // The radio's keyer reads beacon_body.txt, not this preference, when it sends a
                // beacon, so both copies are written. The file is WINDOWS-1251, so characters
                // outside that code page become replacement bytes.
                SaveMessageBody(text, "beacon_body.txt");

                SharedPreferences pref_ext=getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed=pref_ext.edit();
                ed.putInt("bea_enable", cbBeaconEnable.isChecked() ? 1:0);
                // The period is stored in minutes; the radio worker multiplies it by 60000 to get
                // milliseconds.
                ed.putInt("bea_timeout", NativeLib.atoi(etBeaconTimeout.getText().toString().trim()));
                ed.commit();
                // This runs after commit, so the counter moves only once the new values are
                // stored.
                SettingsActivity.bumpChangeCounter(pref_ext);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOGTAG,"onResume ...");
        SharedPreferences spref=getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);
        // These defaults apply until Apply has been pressed once: beacon off, period 30 minutes.
        etBeaconMessage.setText(spref.getString("beacon_message", "= Hello world ="));
        spref=getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);
        cbBeaconEnable.setChecked(spref.getInt("bea_enable", 0)!=0);
        etBeaconTimeout.setText(""+spref.getInt("bea_timeout", 30));
    }

    /** Writes the text in WINDOWS-1251 into fileName in MainActivity.fWorkDir. */
    public static void SaveMessageBody(String text, String fileName) {
        // Any failure, such as a missing folder or an unsupported charset, is only logged, so
        // Apply still finishes the screen.
        try (FileOutputStream fos = new FileOutputStream(new File(MainActivity.fWorkDir, fileName))) {
            fos.write(text.getBytes("WINDOWS-1251"));
        } catch (Exception e) {
            Log.e(LOGTAG, "SaveMessageBody: "+e.toString());
        }
    }
}
