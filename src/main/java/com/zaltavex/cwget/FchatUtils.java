package com.zaltavex.cwget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

/**
 * Activation key helpers: the 25-symbol key in the alphabet RegActivity re-encodes with, its
 * CRC-16-CCITT check symbols and the month of expiry.
 */
public class FchatUtils {
    static final String KEY_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    /**
     * Decodes the key's symbols to 5-bit values, skipping dashes and blanks, keeping at most max
     * of them. Returns how many symbols it read, or -1 for a character outside the alphabet.
     */
    public static int DecodeToRaw(String key, byte[] out, int max) {
        int count = 0;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '-' || Character.isWhitespace(c)) continue;
            int v = KEY_ALPHABET.indexOf(c);
            if (v < 0) return -1;
            if (count < max) out[count] = (byte) v;
            count++;
        }
        return count;
    }

    /** Feeds one byte into a CRC-16-CCITT (polynomial 0x1021) and returns the new 16-bit value. */
    public static int crc16ccit(byte b, int crc) {
        crc ^= (b & 0xff) << 8;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xffff;
    }

    /** Month of expiry counted from January 2000: symbol 18 holds the low 5 bits, 19 the high. */
    public static int readExpire(byte[] key) {
        return (key[18] & 0x1f) | ((key[19] & 0x1f) << 5);
    }

    /**
     * Checks the stored reg_name and reg_code as RegActivity.CheckRegData does, and refuses a
     * key whose month of expiry has passed. Returns 0 for a valid key.
     */
    public static int checkRegData(String logtag, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        String name = prefs.getString("reg_name", "").trim();
        String code = prefs.getString("reg_code", "").trim();
        if (name.length() < 3) return 1;
        for (int j = 0; j < name.length(); j++) {
            char c = name.charAt(j);
            if (c < 32 || c > 126) return 1;
        }
        byte[] key = new byte[32];
        if (DecodeToRaw(code, key, 26) != 25) return 2;
        int keyCrc = 0x5AA3;
        for (int j = 0; j < 23; j++) keyCrc = crc16ccit(key[j], keyCrc);
        if (key[23] != (keyCrc & 0x1F) || key[24] != ((keyCrc >> 8) & 0x1F)) return 3;
        if ((key[20] & 1) != 0) {
            String upper = name.toUpperCase();
            int nameCrc = 0x55AE;
            for (int j = 0; j < upper.length(); j++) {
                int c = 0xFF & upper.charAt(j);
                if (c > 32 && c < 128) nameCrc = crc16ccit((byte) c, nameCrc);
            }
            if (key[21] != (nameCrc & 0x1F) || key[22] != ((nameCrc >> 8) & 0x1F)) return 4;
        }
        if ((key[20] & 2) != 0) {
            Calendar now = Calendar.getInstance();
            int month = (now.get(Calendar.YEAR) - 2000) * 12 + now.get(Calendar.MONTH);
            if (month > readExpire(key)) {
                Log.i(logtag, "activation key expired");
                return 5;
            }
        }
        return 0;
    }
}
