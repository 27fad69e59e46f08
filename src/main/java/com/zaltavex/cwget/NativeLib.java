/*
 * Combines a binding to a native library with string and UI helpers. Loading the class loads the
 * nativelib library, and only after that can the native methods be called. The Unix socket senders
 * encode strings as UTF-8 and hand the bytes to the native sender, with or without a trailing zero
 * byte. atoi, atol and atod pull the first number out of free text and return zero instead of
 * throwing. The TextView helpers post their updates to the view's thread, so they can be called
 * from background threads.
 */
package com.zaltavex.cwget;

import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

public class NativeLib {
    public static final String LOGTAG = "cwgetNativeLib";

    static {
        // This block runs once, when the class is first used. If the library cannot be loaded,
        // UnsatisfiedLinkError is thrown and no native method of this class can be called.
        System.loadLibrary("nativelib");
    }

    static native double getAndSaveDoublej(int Position, double dnumber, int Length);

    static native long getAndSaveLongj(int Position, long number, int Length);

    static native int getAndSaveIntj(int Position, int number, int Length);

    static native void sendBytesToUnixSocket(String socketPath, byte[] ArrayToSend, int Length);

    /**
     * "ab" becomes 'a','b','0' and then 'a','b',0, with a length of 3. If encoding fails, the
     * fallback becomes '?','?',0. An empty string still sends the single zero byte.
     */
    public static void sendAsciizToUnixSocket(String socketPath, String StringToSend) {
        byte[] ArrayToSend;
        try {
            ArrayToSend = (StringToSend + "0").getBytes("UTF-8");
        } catch (Exception e) {
            ArrayToSend = new byte[]{'?', '?', '?'};
        }
        int len = ArrayToSend.length;
        // the appended character is replaced by the terminating zero
        ArrayToSend[len - 1] = 0;
        sendBytesToUnixSocket(socketPath, ArrayToSend, len);
    }

    /**
     * Sends the UTF-8 bytes without a terminator; an empty string sends nothing.
     */
    public static void sendAsciiToUnixSocket(String socketPath, String StringToSend) {
        byte[] ArrayToSend;
        try {
            ArrayToSend = StringToSend.getBytes("UTF-8");
        } catch (Exception e) {
            ArrayToSend = new byte[]{'?', '?', '?'};
        }
        int len = ArrayToSend.length;
        if (len < 1) {
            return;
        }
        sendBytesToUnixSocket(socketPath, ArrayToSend, len);
    }

    /**
     * Skips every character before the first sign or digit, then takes the run of digits that
     * follows, so "abc-42x" yields "-42" and returns -42. Null, empty text, text with no number, a
     * lone sign such as "x-" and values outside the int range all return 0.
     */
    public static int atoi(String sToParce) {
        int Result = 0;
        if (sToParce == null) {
            return 0;
        }
        if (sToParce.length() < 1) {
            return 0;
        }
        sToParce = sToParce + " ";
        int len = sToParce.length();
        int p = 0;
        char c;
        for (; p < len; ++p) {
            c = sToParce.charAt(p);
            if (c == '-' || c == '+' || (c >= '0' && c <= '9')) {
                break;
            }
        }
        if (p >= len) {
            return 0;
        }
        int p2 = p + 1;
        for (; p2 < len; ++p2) {
            c = sToParce.charAt(p2);
            if (c < '0' || c > '9') {
                break;
            }
        }
        if (p2 - p < 1) {
            return 0;
        }
        try {
            Result = Integer.parseInt(sToParce.substring(p, p2));
        } catch (NumberFormatException nfe) {
            Result = 0;
        }
        return Result;
    }

    /**
     * Follows the same rules as atoi with the long range, so "id 12345678901" returns 12345678901.
     */
    public static long atol(String sToParce) {
        long Result = 0L;
        if (sToParce == null) {
            return 0L;
        }
        if (sToParce.length() < 1) {
            return 0L;
        }
        sToParce = sToParce + " ";
        int len = sToParce.length();
        int p = 0;
        char c;
        for (; p < len; ++p) {
            c = sToParce.charAt(p);
            if (c == '-' || c == '+' || (c >= '0' && c <= '9')) {
                break;
            }
        }
        if (p >= len) {
            return 0L;
        }
        int p2 = p + 1;
        for (; p2 < len; ++p2) {
            c = sToParce.charAt(p2);
            if (c < '0' || c > '9') {
                break;
            }
        }
        if (p2 - p < 1) {
            return 0L;
        }
        try {
            Result = Long.parseLong(sToParce.substring(p, p2));
        } catch (NumberFormatException nfe) {
            Result = 0;
        }
        return Result;
    }

    /**
     * After the first sign or digit, the run may also contain '.', 'e', 'E' and further signs, and
     * Double.parseDouble judges the whole run. "t=1.5e3s" yields "1.5e3" and returns 1500.0, while
     * any run that does not parse returns 0.
     */
    public static double atod(String sToParce) {
        double Result = 0;
        if (sToParce == null) {
            return 0L;
        }
        if (sToParce.length() < 1) {
            return 0L;
        }
        sToParce = sToParce + " ";
        int len = sToParce.length();
        int p = 0;
        char c;
        for (; p < len; ++p) {
            c = sToParce.charAt(p);
            if (c == '-' || c == '+' || (c >= '0' && c <= '9')) {
                break;
            }
        }
        if (p >= len) {
            return 0L;
        }
        int p2 = p + 1;
        for (; p2 < len; ++p2) {
            c = sToParce.charAt(p2);
            if (!((c >= '0' && c <= '9') || c == '.' || c == 'e' || c == 'E' || c == '-' || c == '+')) {
                break;
            }
        }
        try {
            Result = Double.parseDouble(sToParce.substring(p, p2));
        } catch (NumberFormatException nfe) {
            Result = 0;
        }
        return Result;
    }


    /**
     * Does nothing for a null view; otherwise the append runs later on the view's UI thread, in
     * the order the posts were made.
     */
    public static void AppendStringToTextView(final TextView tv, final String s) {
        if (tv == null) {
            return;
        }
        tv.post(new Runnable() {
            public void run() {
                tv.append(s);
            }
        });
    }

    /**
     * Replaces the view's text instead of appending to it, and the view must be non-null.
     */
    public static void SetTextView(final TextView tv, final String s) {
        tv.post(new Runnable() {
            public void run() {
                tv.setText(s);
            }
        });
    }

    /**
     * Appends to the view at most the first 2048 bytes of the file, decoded as US-ASCII. An
     * unreadable file appends an empty string, and the method returns 0 in every case.
     */
    public static int FileShow(String sFileName, TextView tv) {
        int read = 0;
        int MaxTransfer = 2048;
        byte[] buffer = new byte[MaxTransfer];
        String s;
        FileInputStream aFile = null;
        try {
            aFile = new FileInputStream(sFileName);
            // A single read can return fewer bytes than the file holds, and it returns -1 at end
            // of file; the read > 0 check below treats -1 like 0.
            read = aFile.read(buffer);
            aFile.close();
        } catch (IOException ioe) {
            read = 0;
            try { if (aFile != null) aFile.close(); } catch (IOException e) { }
        }
        try {
            if (read > 0) {
                s = new String(buffer, 0, read, "US-ASCII");
            } else {
                s = "";
            }
        } catch (Exception e) {
            s = "????????";
        }

        if (tv != null) {
            AppendStringToTextView(tv, s);
        }
        return 0;
    }

    public static void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
