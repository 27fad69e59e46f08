/*
 * Provides a screen for entering and checking an activation name and key. onCreate restores the
 * saved pair from the hfp_settings preferences, onResume and the save button run CheckRegData, and
 * doSave runs only when that check returns 0. CheckRegData validates the name, decodes the key
 * into 25 five-bit values and verifies a checksum. It can also bind the key to the name, then
 * rewrites the key in canonical form and shows its validity period. The static regName and
 * regCodeStr carry the checked values from CheckRegData to doSave.
 */
package com.zaltavex.cwget;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class RegActivity extends Activity {
    public static final String LOGTAG = "hfpagerRegActivity";
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final String SALT_ENCODED = "YOUR_SALT_ENCODED";
    private static final String KG_SHA_INIT = "YOUR_KG_SHA_INIT";

    private static String regName = "";
    private static String regCodeStr = "";

    private EditText etRegName;
    private Button saveButton = null;
    private static TextView tvRegProcess;
    final Handler myRegHandler = new Handler();
    private EditText etKey;
    private TextView tvValidTo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        // If the package version cannot be read, the title is simply left unchanged.
        try {
            String currentVersion =
                    getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            getActionBar().setTitle("CwGet NG" + currentVersion + " activation");
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        etRegName = (EditText) findViewById(R.id.etRegName);
        etKey = (EditText) findViewById(R.id.etKey);
        tvValidTo = (TextView) findViewById(R.id.tvValidTo);
        tvRegProcess = (TextView) findViewById(R.id.tvRegProcess);
        readCodes();
        Button regCloseButton = (Button) findViewById(R.id.regCloseButton);
        regCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveButton = (Button) findViewById(R.id.regSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doSave stores whatever CheckRegData last left in regName and regCodeStr, so it
                // must follow a check that returned 0.
                MainActivity.SetTextView(tvRegProcess, "");
                if (CheckRegData() == 0) {
                    doSave();
                }

            }
        });

    }

    int doSave() {
        SharedPreferences prefs = getSharedPreferences("hfp_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("reg_name", regName);
        editor.putString("reg_code", regCodeStr);
        // commit writes synchronously, so both values are stored before the restart flag is set.
        editor.commit();
        MainActivity.AppendStringToTextView(tvRegProcess, "Key is saved, restart will do ... \r\n");
        MainActivity.NeedRebootNow = true;
        return 0;
    }

    private void readCodes() {
        SharedPreferences prefs = getSharedPreferences("hfp_settings", android.content.Context.MODE_PRIVATE);
        regName = prefs.getString("reg_name", "");
        regCodeStr = prefs.getString("reg_code", "");
        etRegName.setText(regName);
        etKey.setText(regCodeStr);
    }

    /**
     * Rechecks on every resume, which also fills the validity view for a key that readCodes
     * restored.
     */
    protected void onResume() {
        super.onResume();
        Log.i(LOGTAG, "onResume ...");
        CheckRegData();
    }

    /**
     * Returns 0 for a valid key, 1 for a bad name, 2 for a key that does not decode to 25 values,
     * 3 for a checksum mismatch and 4 for a name that does not match the key.
     */
    private int CheckRegData() {
        String s;
        int i;
        MainActivity.SetTextView(tvValidTo, " ");
        MainActivity.SetTextView(tvRegProcess, "Checking...\r\n");

        regName = etRegName.getText().toString().trim();
        int isRegNameOk = 1;
        i = regName.length();
        if (i < 3) {
            isRegNameOk = 0;
        }
        // After trimming, the name needs at least 3 characters, each printable ASCII in the range
        // 32 to 126.
        if (isRegNameOk != 0) {
            for (int j = 0; j < i; j++) {
                char c1 = (char) (0xFFFF & regName.charAt(j));
                if (c1 < 32) {
                    isRegNameOk = 0;
                }
                if (c1 > 126) {
                    isRegNameOk = 0;
                }
            }
        }

        if (isRegNameOk == 0) {
            MainActivity.AppendStringToTextView(tvRegProcess, "Invalid RegName! \r\n");
            return 1;
        }
        regCodeStr = etKey.getText().toString().trim();
        s = regCodeStr;
        byte[] bRegKey = new byte[32];
        // Only the returned count is checked here, and any count other than exactly 25 rejects the
        // key.
        int macLen = FchatUtils.DecodeToRaw(s, bRegKey, 26);
        if (macLen != 25) {
            MainActivity.AppendStringToTextView(tvRegProcess, "Invalid activation key length! \r\n");
            return 2;
        }
        // Values 0 to 22 are fed to crc16ccit starting from 0x5AA3. Value 23 must equal bits 0-4
        // of the result and value 24 bits 8-12, because each value carries only five bits.
        int KeyCrc = 0x5AA3;
        for (int j = 0; j < 23; j++) {
            KeyCrc = FchatUtils.crc16ccit(bRegKey[j], KeyCrc);
        }
        if (bRegKey[23] != (KeyCrc & 0x1F) || bRegKey[24] != ((KeyCrc >> 8) & 0x1F)) {
            MainActivity.AppendStringToTextView(tvRegProcess, "Invalid activation key! \r\n");
            return 3;
        }

        int NameCrc = 0x55AE;

        // Bit 0 of value 20 binds the key to the name. The uppercased name is checksummed from
        // 0x55AE, skipping spaces and anything outside 33-127, and compared with values 21 and 22
        // in the same way. So "ab c" and "ABC" give the same checksum.
        if ((bRegKey[20] & 1) != 0) {
            String sU = regName.toUpperCase();
            i = sU.length();
            for (int j = 0; j < i; j++) {
                int s4q = 0xFF & sU.charAt(j);
                if ((s4q > 32) && (s4q < 128)) {
                    NameCrc = FchatUtils.crc16ccit((byte) s4q, NameCrc);
                }
            }
            if (bRegKey[21] != (NameCrc & 0x1F) || bRegKey[22] != ((NameCrc >> 8) & 0x1F)) {
                MainActivity.AppendStringToTextView(tvRegProcess, "Invalid RegName! \r\n");
                return 4;
            }
        }

        // Re-encodes each value as one symbol of the 32-character alphabet, indexed by its low
        // five bits. A dash follows every fifth symbol except the last, giving five groups of
        // five, and this canonical form is what doSave stores.
        regCodeStr = "";
        for (int j = 0; j < 25; j++) {
            regCodeStr += "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(bRegKey[j] & 0x1F);
            if (j == 4 || j == 9 || j == 14 || j == 19) {
                regCodeStr += "-";
            }
        }
        etKey.setText(regCodeStr);
        MainActivity.AppendStringToTextView(tvRegProcess, "OK! \r\n");

        // Bit 1 of value 20 marks a time-limited key, and readExpire returns a month count. A
        // count of 25 shows month 25 % 12 + 1 = 2 of the year 25 / 12 = 2 years after the base
        // year in the code.
        if ((bRegKey[20] & 2) == 0) {
            MainActivity.SetTextView(tvValidTo, " unlimited");
        } else {
            int expire_month_from_2000 = FchatUtils.readExpire(bRegKey);
            if (expire_month_from_2000 > 0) {
                int year = expire_month_from_2000 / 12;
                year += 2000;
                int month = expire_month_from_2000 % 12;
                month += 1;
                MainActivity.SetTextView(tvValidTo, String.format((java.util.Locale) null, " %1$02d/%2$d", month, year));
            } else {
                // A count of zero or less is shown as an unknown period.
                MainActivity.SetTextView(tvValidTo, "  ??/????");
            }
        }

        return 0;
    }

}
