/*
 * Lets the user edit receive and transmit settings, squelch, the speed-lock range, audio volume,
 * zoom and the keep-screen flag. onResume reads the stored values from the two preference files
 * hfp_ext_set and hfp_settings, clamps them into range and fills the widgets. The Apply button
 * clamps the entered values, shows the clamped values in the widgets, writes them back under the
 * same keys and closes the activity. After the hfp_ext_set commit, bumpChangeCounter raises
 * ch_counter. aVol and iScreenOn hold the values loaded in onResume so that Apply can tell what
 * changed.
 */
package com.zaltavex.cwget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;

public class SettingsActivity extends Activity {
    public final static String LOGTAG="cwgetSettingsActivity";

    private EditText etRxFreq, etTxFreq, etSquelch;
    private Spinner spMinLockSpeed,spMaxLockSpeed,spAvolume,spZoom,spTxSpeed;
    /**
     * Stored 1-based volume level (spinner position plus one), loaded in onResume and compared on
     * Apply to decide whether the stream volume must be set.
     */
    private int aVol=-1;
    /**
     * keep_screen value as loaded in onResume; Apply compares the checkbox against it and sets
     * GpsService.needReboot when the two differ.
     */
    private int iScreenOn=0;
    private CheckBox cbSpeedLock,cbScreenOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        etRxFreq = (EditText) findViewById(R.id.etRxFreq);
        etTxFreq = (EditText) findViewById(R.id.etTxFreq);
        etSquelch = (EditText) findViewById(R.id.etSquelch);
        cbScreenOn=(CheckBox)findViewById(R.id.checkBoxScreenOn);
        cbSpeedLock=(CheckBox)findViewById(R.id.cbSpeedLock);
        spZoom= (Spinner)findViewById(R.id.spZoom);
        spAvolume=(Spinner)findViewById(R.id.spAvolume);
        spMinLockSpeed =(Spinner)findViewById(R.id.spMinLockSpeed);
        spMaxLockSpeed =(Spinner)findViewById(R.id.spMaxLockSpeed);
        spTxSpeed=(Spinner)findViewById(R.id.spTxSpeed);

        Button bt = (Button) findViewById(R.id.setCancelrButton);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bt = (Button) findViewById(R.id.setApplyButton);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int iScreen=cbScreenOn.isChecked() ? 1:0;
                if(iScreen!=iScreenOn) GpsService.needReboot=true;

                int speed_lock=cbSpeedLock.isChecked() ? 1:0;

                int tx_i=NativeLib.atoi(etTxFreq.getText().toString().trim());
                // Clamp to 400..2800 and write the number back so the field shows what is saved,
                // e.g. 3000 becomes 2800.
                if(tx_i<400) tx_i=400; else if(tx_i>2800) tx_i=2800;
                etTxFreq.setText(""+tx_i);
                int rx_i=NativeLib.atoi(etRxFreq.getText().toString().trim());
                if(rx_i<400) rx_i=400; else if(rx_i>2800) rx_i=2800;
                etRxFreq.setText(""+rx_i);
                double sq=NativeLib.atod(etSquelch.getText().toString().trim());
                if(sq<0.0) sq=0.0; else if(sq>1.0)sq=1.0;
                // Squelch is stored as an integer in millionths, rounded to nearest: 0.0060004
                // gives 6000.0004+0.5, floored to 6000. The field is redisplayed from that
                // integer, and the null locale means no localization, so the decimal separator is
                // a point.
                int isq=(int)Math.floor(sq*1000000.0+0.5);
                etSquelch.setText(String.format((Locale)null,"%1$f",1e-6*isq));

                int min_lock_speed=(int)spMinLockSpeed.getSelectedItemId();
                int max_lock_speed=(int)spMaxLockSpeed.getSelectedItemId();
                int i_tx_speed=(int)spTxSpeed.getSelectedItemId();
                // Negative ids are clamped to the first row.
                if(min_lock_speed<0) min_lock_speed=0;
                if(max_lock_speed<0) max_lock_speed=0;
                if(i_tx_speed<0) i_tx_speed=0;
                // Keep the range ordered: min 30 and max 20 are swapped to min 20 and max 30, and
                // the spinners are moved to match.
                if(min_lock_speed>max_lock_speed){
                    int u=max_lock_speed;
                    max_lock_speed=min_lock_speed;
                    min_lock_speed=u;
                }
                spMinLockSpeed.setSelection(min_lock_speed);
                spMaxLockSpeed.setSelection(max_lock_speed);
                spTxSpeed.setSelection(i_tx_speed);

                SharedPreferences pref_ext=getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed=pref_ext.edit();
                ed.putInt("tx_freq_hz", tx_i);
                ed.putInt("rx_freq_hz", rx_i);
                ed.putInt("i_squelch", isq);
                ed.putInt("speed_lock", speed_lock);
                ed.putInt("min_lock_speed", min_lock_speed);
                ed.putInt("max_lock_speed", max_lock_speed);
                ed.putInt("i_tx_speed", i_tx_speed);
                // commit() writes synchronously, so these values are stored before ch_counter is
                // raised.
                ed.commit();

                bumpChangeCounter(pref_ext);

                SharedPreferences pref_set=getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor ledit =pref_set.edit();
                ledit.putInt("keep_screen", iScreen);

                // Spinner position p maps to stored level p+1. The level is written and applied
                // only when it differs from aVol, so position 9 against a stored 10 changes
                // nothing.
                int iv = (int) spAvolume.getSelectedItemId() & 0xff;
                if(aVol!=iv+1){
                    aVol=iv + 1;
                    ledit.putInt("a_volume", aVol);
                    setVolume(aVol);
                }
                // The zoom index is masked to 0..7 and then capped at 4, so position 6 is saved as
                // 4.
                iv = (int) spZoom.getSelectedItemId()&7;
                if(iv>4)iv=4;
                spZoom.setSelection(iv);
                ledit.putInt("index_zoom", iv);

                ledit.commit();
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOGTAG,"onResume ...");

        SharedPreferences spref=getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);
        // Defaults fill missing keys, and stored values are clamped to the same 400..2800 range
        // that Apply uses.
        int tx_i=spref.getInt("tx_freq_hz",1000);
        if(tx_i<400) tx_i=400; else if(tx_i>2800) tx_i=2800;
        etTxFreq.setText(""+tx_i);
        int rx_i=spref.getInt("rx_freq_hz",1000);
        if(rx_i<400) rx_i=400; else if(rx_i>2800) rx_i=2800;
        etRxFreq.setText(""+rx_i);
        // The default of 6000 millionths displays as 0.006000; clamping to 0..1000000 keeps the
        // value between 0.0 and 1.0.
        int isq=spref.getInt("i_squelch",6000);
        if(isq<0) isq=0; else if(isq>1000000)isq=1000000;
        etSquelch.setText(String.format((Locale)null,"%1$f",1e-6*isq));

        int speed_lock= spref.getInt("speed_lock", 1);
        cbSpeedLock.setChecked(speed_lock!=0);
        int min_lock_speed=spref.getInt("min_lock_speed",11);
        int max_lock_speed=spref.getInt("max_lock_speed",35);
        int i_tx_speed=spref.getInt("i_tx_speed",19);

        if(min_lock_speed<0) min_lock_speed=0;
        if(max_lock_speed<0) max_lock_speed=0;
        if(i_tx_speed<0) i_tx_speed=0;
        // Speed indices are limited to 0..69 before they select spinner rows.
        if(min_lock_speed>69) min_lock_speed=69;
        if(max_lock_speed>69) max_lock_speed=69;
        if(i_tx_speed>69) i_tx_speed=69;

        if(min_lock_speed>max_lock_speed){
            int u=max_lock_speed;
            max_lock_speed=min_lock_speed;
            min_lock_speed=u;
        }
        spMinLockSpeed.setSelection(min_lock_speed);
        spMaxLockSpeed.setSelection(max_lock_speed);
        spTxSpeed.setSelection(i_tx_speed);

        spref= getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);
        // The stored level is 1-based: the default of 10 selects position 9, and clamping to 0..14
        // covers levels 1..15. aVol keeps the raw stored value.
        int iv=spref.getInt("a_volume", 10);
        aVol=iv;
        iv--;
        if(iv<0) iv=0; else if (iv>14)iv=14;
        spAvolume.setSelection(iv);

        iv=spref.getInt("index_zoom",1)&7;
        if(iv>4)iv=4;
        spZoom.setSelection(iv);

        iScreenOn=spref.getInt("keep_screen",0);
        cbScreenOn.setChecked(iScreenOn!=0);
    }

    /**
     * Sets the music stream, which the activity's volume keys also control, to avol on a 0..15
     * scale. The level is rescaled to the device maximum with integer division: avol 10 with a
     * maximum of 25 gives 250/15 = 16, and on a 15-step device it is used unchanged. The level is
     * read back only for logging.
     */
    public void setVolume(int avol){
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int nMaxVol=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG,"Max audio volume: "+nMaxVol);
        if(nMaxVol!=15)avol=(avol*nMaxVol)/15;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,avol,0);
        avol=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG,"New volume: "+avol);
    }

    /** After a short pause, bumps ch_counter so that the running service rereads the settings. */
    static void bumpChangeCounter(SharedPreferences pref_ext) {
        try {
            // The pause runs on the calling thread, which is the UI thread when the call comes
            // from the Apply handler.
            Thread.sleep(150);
        }catch (InterruptedException e) {e.printStackTrace();}

        // change counter, wraps back to 1 after 10000
        int chc=pref_ext.getInt("ch_counter", 1);
        chc++;
        if(chc>10000)chc=1;
        SharedPreferences.Editor ledit =pref_ext.edit();
        ledit.putInt("ch_counter", chc);
        ledit.commit();
    }
}
