package com.zaltavex.cwget;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltavex.cwget.stubs.PhoneHost;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: Morse made apart from the app's keyer, the speaker's sound read back, waits. */
final class Radio {
    private static final HashMap<Character, String> CODE = new HashMap<>();

    static {
        String[] t = {"A.-", "C-.-.", "D-..", "E.", "I..", "M--", "O---", "P.--.", "Q--.-", "R.-.", "S...", "T-"};
        for (String s : t) CODE.put(s.charAt(0), s.substring(1));
    }

    /** Morse of text at wpm as 16-bit samples at hz, after and before half a second of silence. */
    static short[] morse(String text, int wpm, double hz) {
        int dot = PhoneHost.RATE * 12 / (10 * wpm);
        ArrayList<Boolean> on = new ArrayList<>();
        for (int i = 0; i < PhoneHost.RATE / 2; i++) on.add(false);
        for (char c : text.toCharArray()) {
            String code = c == ' ' ? "" : CODE.get(c);
            for (char e : code.toCharArray()) {
                for (int i = 0; i < (e == '-' ? 3 : 1) * dot; i++) on.add(true);
                for (int i = 0; i < dot; i++) on.add(false);
            }
            for (int i = 0; i < (c == ' ' ? 4 : 2) * dot; i++) on.add(false);
        }
        for (int i = 0; i < PhoneHost.RATE / 2; i++) on.add(false);
        short[] s = new short[on.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) (on.get(i) ? 16000 * Math.sin(2 * Math.PI * hz * i / PhoneHost.RATE) : 0);
        }
        return s;
    }

    /** A steady tone of the given seconds. */
    static short[] tone(double hz, double seconds) {
        short[] s = new short[(int) (seconds * PhoneHost.RATE)];
        for (int i = 0; i < s.length; i++) s[i] = (short) (16000 * Math.sin(2 * Math.PI * hz * i / PhoneHost.RATE));
        return s;
    }

    static short[] samples(byte[] pcm) {
        short[] s = new short[pcm.length / 2];
        for (int i = 0; i < s.length; i++) s[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        return s;
    }

    /** Tone and silence runs of the sound, in samples: {1, length} for tone, {0, length} for silence. */
    static List<int[]> runs(short[] s) {
        List<int[]> runs = new ArrayList<>();
        int block = 16;
        for (int b = 0; b + block <= s.length; b += block) {
            int max = 0;
            for (int i = b; i < b + block; i++) max = Math.max(max, Math.abs(s[i]));
            int state = max > 3000 ? 1 : 0;
            if (runs.isEmpty() || runs.get(runs.size() - 1)[0] != state) runs.add(new int[]{state, 0});
            runs.get(runs.size() - 1)[1] += block;
        }
        if (!runs.isEmpty() && runs.get(0)[0] == 0) runs.remove(0);
        return runs;
    }

    /** The Morse of the sound's tone runs, each run measured against a dot of that many samples. */
    static String dotsAndDashes(List<int[]> runs, int dot) {
        StringBuilder sb = new StringBuilder();
        for (int[] r : runs) {
            if (r[0] == 1) sb.append(r[1] > 2 * dot ? '-' : '.');
            else if (r[1] > 5 * dot) sb.append(" / ");
            else if (r[1] > 2 * dot) sb.append(' ');
        }
        return sb.toString().trim();
    }

    /** The frequency of a tone by its zero crossings. */
    static double hz(short[] s, int from, int len) {
        int crossings = 0;
        for (int i = from + 1; i < from + len; i++) if ((s[i - 1] < 0) != (s[i] < 0)) crossings++;
        return crossings / 2.0 * PhoneHost.RATE / len;
    }

    static short[] speaker() {
        synchronized (PhoneHost.speaker) {
            return samples(PhoneHost.speaker.toByteArray());
        }
    }

    /** Stores a setting as the settings screens do: the value, then ch_counter bumped. */
    static void setting(String key, int value) {
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.HFP_PREFERENCES, Context.MODE_PRIVATE);
        p.edit().putInt(key, value).commit();
        p.edit().putInt("ch_counter", p.getInt("ch_counter", 1) + 1).commit();
        PhoneHost.pump(400);
    }

    /** Runs the phone until the condition holds or ms have passed; returns the condition. */
    static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) PhoneHost.pump(50);
        return condition.getAsBoolean();
    }

    static void command(String c) {
        NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, c);
    }
}
