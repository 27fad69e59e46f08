/*
 * Runs the app's radio as a foreground microphone service. onStartCommand posts an ongoing
 * notification and starts a single Worker. The Worker reads audio blocks into Spectrum and
 * MorseDecoder, sends a waterfall frame about ten times a second, adds decoded text to the shared
 * rxText, handles commands from its datagram socket and reloads settings when ch_counter changes.
 * A separate Keyer thread turns queued .txt files and beacons into tones and reports its state on
 * DATA_SOCKET. Stopping goes through the worker's cleanup, which resets isRunning and threadStop
 * and stops the service.
 */
package com.zaltavex.cwget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The app's radio: reads the microphone, sends waterfall frames, decodes Morse at the RX
 * frequency and keys queued text at the TX frequency. The screens talk with it only through
 * local datagram sockets (named in MainActivity.doInit) and the preference files.
 */
public class GpsService extends Service {
    public static final String LOGTAG = "cwgetGpsService";

    /**
     * isRunning stops a second Worker from starting; only the worker clears it, as it exits.
     * Setting threadStop ends the worker loop; the worker resets it to false so a later start can
     * run.
     */
    public static volatile boolean isRunning = false;
    public static volatile boolean needReboot = false;
    public static volatile boolean threadStop = false;

    static final int RATE = (int) MainActivity.NOMINAL_EQ_RATE;
    static final int FFT_LEN = 2048;
    /**
     * A frame is a header followed by two 16-bit arrays indexed by bin: current levels at 68 + 2k
     * and averages at 1268 + 2k. The length ends just after the average for bin MAX_CW_FREQ.
     */
    static final int WF_FRAME_LEN = 1268 + 2 * (MainActivity.MAX_CW_FREQ + 1);
    /** Samples between two waterfall frames, about a tenth of a second. */
    static final int WF_PERIOD = RATE / 10;
    private static final int RX_TEXT_MAX = 8192;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "cwget_radio";
    private static final String CMD = "com.zaltavex.cwget.cmd.";

    /**
     * Guarded by the class lock through the two synchronized methods below, because the worker
     * writes it while screens read it.
     */
    private static StringBuilder rxText = null;

    private Worker worker = null;

    /** The text decoded so far, at most the last 8 KiB; null before anything was decoded. */
    public static synchronized String getRxText() {
        return rxText == null ? null : rxText.toString();
    }

    private static synchronized void appendRxText(String s) {
        if (rxText == null) rxText = new StringBuilder();
        rxText.append(s);
        // Only the last 8192 characters are kept; for example a length of 8195 deletes the first
        // 3.
        if (rxText.length() > RX_TEXT_MAX) rxText.delete(0, rxText.length() - RX_TEXT_MAX);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOGTAG, "onCreate");
        MainActivity.doInit(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder nb;
        // Notification channels exist only from Android O, so older versions use the builder
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            nb = new Notification.Builder(this, CHANNEL_ID);
        } else {
            nb = new Notification.Builder(this);
        }
        Notification notification = nb.setSmallIcon(R.drawable.icon_v)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Listening")
                .setOngoing(true)
                .build();
        // From Android Q the foreground service declares the microphone type it uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Later start commands only refresh the notification; they never start a second worker.
        if (!isRunning) {
            isRunning = true;
            worker = new Worker();
            worker.start();
        } else {
            Log.i(LOGTAG, "already running");
        }
        // If the system kills the service, it is not restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void sendTo(String socketName, byte[] data, int len) {
        // Names passed here get a leading "@", while the worker binds its own socket with
        // LocalSocketAddress, whose default namespace is abstract.
        NativeLib.sendBytesToUnixSocket("@" + socketName, data, len);
    }

    /** Hertz to 1/16 of a bin of the 2048-point FFT. */
    static int hzToFine(double hz) {
        // The floor of x + 0.5 rounds to the nearest step; fineToHz below is the inverse, apart
        // from that rounding.
        return (int) Math.floor(hz * MainActivity.FINE_SINUS_TABLE_LEN / MainActivity.NOMINAL_EQ_RATE + 0.5);
    }

    static double fineToHz(int fine) {
        return fine * (double) MainActivity.NOMINAL_EQ_RATE / MainActivity.FINE_SINUS_TABLE_LEN;
    }

    /** Seconds of one dot at speed index i (i + 1 WPM). */
    static double dotSeconds(int speedIndex) {
        // One dot is 1.2 s divided by WPM; index 19 is 20 WPM, so 0.06 s.
        return 1.2 / (speedIndex + 1);
    }

    /** The radio's thread: microphone, waterfall, decoding and commands. */
    class Worker extends Thread {
        private final Spectrum spectrum = new Spectrum();
        private final MorseDecoder decoder = new MorseDecoder();
        private final Keyer keyer = new Keyer();
        private SharedPreferences prefs;
        /**
         * Volatile because the Keyer thread reads txFine in play while this thread changes it.
         */
        private volatile int rxFine, txFine;
        /**
         * The last Hz values read from preferences are kept, so a reload moves RX or TX only when
         * the stored value changed. This leaves frequencies set by commands or AFC in place.
         */
        private int storedRx = -1, storedTx = -1, lastCh = Integer.MIN_VALUE;
        private int iSquelch;
        private boolean exit = false;

        @Override
        public void run() {
            Log.i(LOGTAG, "worker starting");
            prefs = getSharedPreferences(MainActivity.HFP_PREFERENCES, MODE_PRIVATE);
            LocalSocket cmd = null;
            AudioRecord rec = null;
            try {
                loadSettings();
                // Commands arrive as datagrams on this bound socket and are read without blocking
                // in pollCommands.
                cmd = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                cmd.bind(new LocalSocketAddress(MainActivity.PACKAGE_ID + ".rx.in"));
                int minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 8192));
                rec.startRecording();
                keyer.start();
                // Commands, decoded text and settings are checked once per block of up to 256
                // samples.
                short[] buf = new short[256];
                int sinceFrame = 0;
                long lastCheck = 0;
                while (!exit && !threadStop) {
                    int n = rec.read(buf, 0, buf.length);
                    // A read error returns zero or less; the loop sleeps 10 ms, and the for loop
                    // below does nothing.
                    if (n <= 0) NativeLib.Sleep(10);
                    for (int i = 0; i < n; i++) {
                        spectrum.add(buf[i]);
                        decoder.addSample(buf[i]);
                        if (++sinceFrame >= WF_PERIOD) {
                            sinceFrame = 0;
                            spectrum.compute();
                            byte[] frame = spectrum.frame(rxFine, txFine, iSquelch);
                            sendTo(MainActivity.RX_WF_SOCKET, frame, frame.length);
                        }
                    }
                    // take empties the decoder's output, so each character is added and signalled
                    // once.
                    String decoded = decoder.take();
                    if (decoded.length() > 0) {
                        appendRxText(decoded);
                        // Only a one-byte notice is sent; screens fetch the text itself through
                        // getRxText.
                        sendTo(MainActivity.RX_INFO_SOCKET, new byte[]{'S'}, 1);
                    }
                    pollCommands(cmd.getInputStream());
                    // ch_counter is read at most every 200 ms to keep preference reads off the
                    // sample path.
                    if (System.currentTimeMillis() - lastCheck > 200) {
                        lastCheck = System.currentTimeMillis();
                        if (prefs.getInt("ch_counter", 1) != lastCh) loadSettings();
                    }
                }
            } catch (Throwable t) {
                Log.e(LOGTAG, "worker: " + t.toString());
            }
            // The keyer is stopped first; finish waits at most 2 seconds for it.
            keyer.finish();
            if (rec != null) {
                try {
                    rec.stop();
                } catch (Exception e) {
                }
                rec.release();
            }
            if (cmd != null) {
                try {
                    cmd.close();
                } catch (Exception e) {
                }
            }
            Log.i(LOGTAG, "worker stopping");
            // Both flags are reset before stopSelf, so a later start command can create a new
            // worker.
            isRunning = false;
            threadStop = false;
            // Sends an exit record with the same 1, 0x5e header as the keyer's TX state record.
            sendTo(MainActivity.DATA_SOCKET, new byte[]{1, 0x5e, 'X', 'i', 't'}, 5);
            stopForeground(true);
            stopSelf();
        }

        /** Reads hfp_ext_set; a stored frequency that changed moves RX or TX. */
        private void loadSettings() {
            // The counter is taken before the values, so a change made during this read triggers
            // another reload.
            lastCh = prefs.getInt("ch_counter", 1);
            int rx = prefs.getInt("rx_freq_hz", 1000);
            int tx = prefs.getInt("tx_freq_hz", 1000);
            if (rx != storedRx) setRx(hzToFine(rx));
            if (tx != storedTx) txFine = hzToFine(tx);
            storedRx = rx;
            storedTx = tx;
            iSquelch = prefs.getInt("i_squelch", 6000);
            decoder.setSquelch(iSquelch);
            decoder.setSpeedLock(prefs.getInt("speed_lock", 1) != 0,
                    prefs.getInt("min_lock_speed", 11), prefs.getInt("max_lock_speed", 35));
            keyer.txSpeed = prefs.getInt("i_tx_speed", 19);
            keyer.beaEnable = prefs.getInt("bea_enable", 0) != 0;
            // Minutes become milliseconds; 30 gives 1,800,000 ms.
            keyer.beaTimeoutMs = prefs.getInt("bea_timeout", 30) * 60000L;
        }

        private void setRx(int fine) {
            rxFine = fine;
            // The decoder tunes to the rounded fine frequency, so it matches the marker in the
            // waterfall frame.
            decoder.setFreq(fineToHz(fine));
        }

        private void pollCommands(InputStream in) throws Exception {
            byte[] b = new byte[256];
            int avail;
            while ((avail = in.available()) > 0) {
                int n = in.read(b, 0, Math.min(avail, b.length));
                int len = 0;
                while (len < n && b[len] != 0) len++;
                onCommand(new String(b, 0, len, "UTF-8"));
            }
        }

        private void onCommand(String c) {
            Log.i(LOGTAG, "command: " + c);
            if (c.startsWith(CMD + "rxfreq=")) {
                // The value is in tenths of a hertz: "rxfreq=10005" gives 1000.5 Hz. The substring
                // skips the prefix and the 7 characters "rxfreq=".
                setRx(hzToFine(NativeLib.atoi(c.substring(CMD.length() + 7)) / 10.0));
            } else if (c.startsWith(CMD + "txfreq=")) {
                txFine = hzToFine(NativeLib.atoi(c.substring(CMD.length() + 7)) / 10.0);
            } else if (c.equals(CMD + "makeafc")) {
                // Searches 10 bins either side of the current RX bin; strongest clamps the range
                // to the CW band.
                int bin = rxFine / MainActivity.SINUS_TABLES_CW_RATIO;
                setRx(spectrum.strongest(bin - 10, bin + 10));
            } else if (c.equals(CMD + "makegtm")) {
                setRx(spectrum.strongest(MainActivity.MIN_CW_FREQ, MainActivity.MAX_CW_FREQ));
            } else if (c.equals(MainActivity.REMOTE_SOCKET_ABORT_TX_CMD)) {
                keyer.abortTx = true;
            } else if (c.equals(MainActivity.REMOTE_SOCKET_BEACON_NOW_CMD)) {
                keyer.beaconPending = true;
            } else if (c.equals(MainActivity.REMOTE_SOCKET_EXIT_CMD)) {
                exit = true;
            }
        }

        /** Keys queued texts and beacons into an AudioTrack on its own thread. */
        class Keyer extends Thread {
            /**
             * Written by the worker thread and read by the keyer thread, hence volatile.
             */
            volatile boolean abortTx = false, beaconPending = false, beaEnable = false;
            volatile int txSpeed = 19;
            volatile long beaTimeoutMs = 30 * 60000L;
            private volatile boolean stop = false;
            private final StringBuilder sent = new StringBuilder();
            private final byte[] chunk = new byte[512];
            private AudioTrack track;
            private boolean overload = false;
            private double phase = 0;
            /**
             * Starts at creation, so the first timed beacon waits one full period.
             */
            private long lastBeacon = System.currentTimeMillis();

            void finish() {
                stop = true;
                // Setting abortTx as well makes keyText and play return early, so the join is not
                // held up by a long text.
                abortTx = true;
                try {
                    join(2000);
                } catch (InterruptedException e) {
                }
            }

            @Override
            public void run() {
                int minBuf = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 4096), AudioTrack.MODE_STREAM);
                track.play();
                while (!stop) {
                    // A pending abort is handled before the next text is picked.
                    if (abortTx) doAbort();
                    String text = nextText();
                    if (text == null || text.length() < 1) {
                        NativeLib.Sleep(100);
                        continue;
                    }
                    keyText(text);
                    // After a finished text, a record with keying false clears the flags; after an
                    // abort, doAbort has already sent one.
                    if (!abortTx) sendState(false);
                }
                track.release();
            }

            private File[] queued() {
                File[] files = MainActivity.fToSendDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isFile() && f.getName().endsWith(".txt");
                    }
                });
                if (files == null) return new File[0];
                // Sorted by path, so files are keyed in name order.
                Arrays.sort(files);
                return files;
            }

            /** The beacon asked for, else the first queued file (read and deleted), else a due beacon. */
            private String nextText() {
                if (beaconPending) {
                    beaconPending = false;
                    return beaconText();
                }
                File[] files = queued();
                if (files.length > 0) {
                    String text = MainActivity.getTextFromFile(files[0], "WINDOWS-1251", 32 * 1024);
                    // The file is deleted right after reading, so each queued text is sent only
                    // once.
                    MainActivity.deleteFile(files[0]);
                    return text;
                }
                // A timed beacon waits for the queue to empty; queued files come first.
                if (beaEnable && System.currentTimeMillis() - lastBeacon >= beaTimeoutMs) return beaconText();
                return null;
            }

            private String beaconText() {
                // Asked and timed beacons both restart the period.
                lastBeacon = System.currentTimeMillis();
                return MainActivity.getTextFromFile(new File(MainActivity.fWorkDir, "beacon_body.txt"));
            }

            private void doAbort() {
                abortTx = false;
                beaconPending = false;
                // Drops every queued file, then pause and flush discard audio still in the track.
                for (File f : queued()) MainActivity.deleteFile(f);
                track.pause();
                track.flush();
                track.play();
                sendState(false);
            }

            private void keyText(String text) {
                // Upper case because the Morse table keys are upper-case letters.
                text = text.toUpperCase();
                for (int i = 0; i < text.length() && !abortTx; i++) {
                    char c = text.charAt(i);
                    // The dot is worked out for each character, so a speed change applies within a
                    // text; at i_tx_speed 19 it is 0.06 s times RATE samples.
                    int dot = (int) Math.round(RATE * dotSeconds(txSpeed));
                    if (c == ' ' || c == '\n' || c == '\r') {
                        // A letter gap of 3 dots already follows each character: 4 more make 7.
                        play(false, 4 * dot);
                        c = ' ';
                    } else {
                        String code = MorseDecoder.CODES.get(c);
                        // Characters with no code are skipped and never added to the sent line.
                        if (code == null) continue;
                        for (int e = 0; e < code.length(); e++) {
                            // One dot of silence between elements; a dash is three dots of tone.
                            if (e > 0) play(false, dot);
                            play(true, code.charAt(e) == '-' ? 3 * dot : dot);
                        }
                        play(false, 3 * dot);
                    }
                    if (abortTx) return;
                    sent.append(c);
                    // Keeps the last 64 characters for the state record.
                    if (sent.length() > 64) sent.delete(0, sent.length() - 64);
                    sendState(true);
                }
            }

            /** Writes n samples of tone (with raised-cosine ramps) or of silence. */
            private void play(boolean tone, int n) {
                double step = 2 * Math.PI * fineToHz(txFine) / RATE;
                // Ramps last 5 ms (RATE / 200), or at most half the tone, so short tones still
                // rise and fall.
                int ramp = Math.min(RATE / 200, n / 2);
                for (int done = 0; done < n && !abortTx; ) {
                    // Writes in pieces of 256 samples, the 512-byte chunk, and checks abortTx
                    // between them.
                    int len = Math.min(chunk.length / 2, n - done);
                    for (int i = 0; i < len; i++, done++) {
                        short v = 0;
                        if (tone) {
                            int edge = Math.min(done, n - 1 - done);
                            // The envelope rises from 0 at each end to 1 at ramp samples in.
                            double env = edge >= ramp ? 1.0 : 0.5 - 0.5 * Math.cos(Math.PI * edge / ramp);
                            // Peak amplitude 20000 of the 16-bit range.
                            v = (short) (20000 * env * Math.sin(phase));
                            phase += step;
                            if (phase > 2 * Math.PI) phase -= 2 * Math.PI;
                        }
                        // Little-endian 16-bit PCM, as the track's encoding expects.
                        chunk[2 * i] = (byte) v;
                        chunk[2 * i + 1] = (byte) (v >> 8);
                    }
                    // Only the last write's result counts.
                    overload = track.write(chunk, 0, 2 * len) < 0;
                }
            }

            /** TX state record: 1, 0x5e, 'T', flags at 5..7, the last 64 characters at 12..75. */
            private void sendState(boolean keying) {
                byte[] b = new byte[76];
                b[0] = 1;
                b[1] = 0x5e;
                b[2] = 'T';
                // b[5] means keying with more queued, b[6] keying the last text, b[7] keying while
                // the last write failed.
                boolean more = beaconPending || queued().length > 0;
                b[5] = (byte) (keying && more ? 1 : 0);
                b[6] = (byte) (keying && !more ? 1 : 0);
                b[7] = (byte) (keying && overload ? 1 : 0);
                StringBuilder line = new StringBuilder();
                // Left-padded to 64, so the newest text sits on the right; "CQ" gets 62 spaces in
                // front.
                for (int i = sent.length(); i < 64; i++) line.append(' ');
                line.append(sent);
                try {
                    System.arraycopy(line.toString().getBytes("WINDOWS-1251"), 0, b, 12, 64);
                } catch (Exception e) {
                }
                sendTo(MainActivity.DATA_SOCKET, b, b.length);
            }
        }
    }

    /** Spectrum of the last 2048 samples, its one-second average and the input level. */
    static class Spectrum {
        /**
         * pos is the next slot to write, which is also the oldest sample.
         */
        private final short[] ring = new short[FFT_LEN];
        private int pos = 0;
        /**
         * peak is the largest absolute sample since the last compute; lastPeak keeps it for frame.
         */
        private int peak = 0;
        private int lastPeak = 0;
        /**
         * Indexed by FFT bin; only bins MIN_CW_FREQ to MAX_CW_FREQ are filled.
         */
        final double[] amp = new double[MainActivity.MAX_CW_FREQ + 1];
        final double[] avg = new double[MainActivity.MAX_CW_FREQ + 1];
        private final double[] re = new double[FFT_LEN];
        private final double[] im = new double[FFT_LEN];
        /** The Hann window, and cos / sin of -2 pi k / FFT_LEN for the butterflies. */
        private static final double[] HANN = new double[FFT_LEN], COS = new double[FFT_LEN / 2], SIN = new double[FFT_LEN / 2];

        static {
            for (int i = 0; i < FFT_LEN; i++) HANN[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / FFT_LEN);
            for (int k = 0; k < FFT_LEN / 2; k++) {
                COS[k] = Math.cos(-2 * Math.PI * k / FFT_LEN);
                SIN[k] = Math.sin(-2 * Math.PI * k / FFT_LEN);
            }
        }

        void add(short s) {
            ring[pos] = s;
            pos = (pos + 1) % FFT_LEN;
            peak = Math.max(peak, Math.abs((int) s));
        }

        /** Hann-windowed FFT; amplitudes as a share of full scale. */
        void compute() {
            for (int i = 0; i < FFT_LEN; i++) {
                // Starting at pos reads the samples oldest first, so the window lines up with time
                // order.
                re[i] = ring[(pos + i) % FFT_LEN] * HANN[i];
                im[i] = 0;
            }
            fft(re, im);
            for (int k = MainActivity.MIN_CW_FREQ; k <= MainActivity.MAX_CW_FREQ; k++) {
                // With a Hann window, a full-scale sine gives a magnitude near 32768 × N / 4, so
                // this share is near 1.
                amp[k] = Math.hypot(re[k], im[k]) / (32768.0 * FFT_LEN / 4);
                // At about ten frames a second, the 0.1 weight gives roughly a one-second average.
                avg[k] = 0.9 * avg[k] + 0.1 * amp[k];
            }
            lastPeak = peak;
            peak = 0;
        }

        /** Levels count down from the top: 0 is full scale, 30000 is 50 dB down. */
        static int level(double share) {
            if (share <= 0) return 30000;
            // 12000 units per factor of ten in amplitude, so 600 per dB; a share of 0.01 gives
            // 24000.
            double v = -12000 * Math.log10(share);
            return (int) Math.max(0, Math.min(30000, Math.round(v)));
        }

        /** 0..15, 15 at full scale, 3 dB a step. */
        static int inputLevel(int peak) {
            if (peak <= 0) return 0;
            // A peak of 16384 is 6 dB down: 15 − 2 = 13.
            long v = Math.round(15 + 20 * Math.log10(peak / 32768.0) / 3);
            return (int) Math.max(0, Math.min(15, v));
        }

        byte[] frame(int rxFine, int txFine, int iSquelch) {
            byte[] f = new byte[WF_FRAME_LEN];
            f[0] = 2;
            f[1] = 'W';
            f[2] = 'F';
            f[3] = (byte) inputLevel(lastPeak);
            put16(f, 4, rxFine);
            put16(f, 6, txFine);
            // A squelch of zero or below is sent as 32000, outside the 0..30000 level range.
            put16(f, 8, iSquelch <= 0 ? 32000 : level(iSquelch / 1000000.0));
            for (int k = MainActivity.MIN_CW_FREQ; k <= MainActivity.MAX_CW_FREQ; k++) {
                put16(f, 68 + 2 * k, level(amp[k]));
                put16(f, 1268 + 2 * k, level(avg[k]));
            }
            return f;
        }

        private static void put16(byte[] f, int at, int v) {
            // Little-endian, low byte first.
            f[at] = (byte) v;
            f[at + 1] = (byte) (v >> 8);
        }

        /** The fine frequency of the strongest bin in from..to (clamped to 32..558). */
        int strongest(int from, int to) {
            from = Math.max(from, MainActivity.MIN_CW_FREQ);
            to = Math.min(to, MainActivity.MAX_CW_FREQ);
            int best = from;
            // On ties the lower bin wins.
            for (int k = from; k <= to; k++) if (amp[k] > amp[best]) best = k;
            double delta = 0;
            if (best > MainActivity.MIN_CW_FREQ && best < MainActivity.MAX_CW_FREQ) {
                double a = amp[best - 1], b = amp[best], c = amp[best + 1];
                // A parabola through the peak and its neighbours refines the bin; for a = c, delta
                // is 0.
                if (a - 2 * b + c != 0) delta = 0.5 * (a - c) / (a - 2 * b + c);
            }
            return (int) Math.floor((best + delta) * MainActivity.SINUS_TABLES_CW_RATIO + 0.5);
        }

        static void fft(double[] re, double[] im) {
            int n = re.length;
            // Bit-reversal reorder in place; the length must be a power of two, here 2048.
            for (int i = 1, j = 0; i < n; i++) {
                int bit = n >> 1;
                for (; (j & bit) != 0; bit >>= 1) j ^= bit;
                j ^= bit;
                if (i < j) {
                    double t = re[i]; re[i] = re[j]; re[j] = t;
                    t = im[i]; im[i] = im[j]; im[j] = t;
                }
            }
            for (int len = 2; len <= n; len <<= 1) {
                int stride = n / len;
                for (int i = 0; i < n; i += len) {
                    for (int k = 0; k < len / 2; k++) {
                        // k × stride picks this stage's twiddle from the one table of FFT_LEN / 2
                        // entries.
                        double wr = COS[k * stride], wi = SIN[k * stride];
                        int a = i + k, b = i + k + len / 2;
                        double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                        re[b] = re[a] - xr;
                        im[b] = im[a] - xi;
                        re[a] += xr;
                        im[a] += xi;
                    }
                }
            }
        }
    }

    /**
     * Morse decoder at one frequency: the tone level in a narrow band gives key-down and key-up;
     * mark and gap lengths against an estimated dot length give dots, dashes, letters and words.
     */
    static class MorseDecoder {
        /**
         * CODES maps a character to its pattern for the keyer; LETTERS maps a pattern back for the
         * decoder. Each table entry is the character followed by its pattern.
         */
        static final HashMap<Character, String> CODES = new HashMap<Character, String>();
        static final HashMap<String, Character> LETTERS = new HashMap<String, Character>();
        static final char UNKNOWN = '*';

        static {
            String[] table = {
                    "A.-", "B-...", "C-.-.", "D-..", "E.", "F..-.", "G--.", "H....", "I..", "J.---",
                    "K-.-", "L.-..", "M--", "N-.", "O---", "P.--.", "Q--.-", "R.-.", "S...", "T-",
                    "U..-", "V...-", "W.--", "X-..-", "Y-.--", "Z--..",
                    "0-----", "1.----", "2..---", "3...--", "4....-", "5.....", "6-....", "7--...",
                    "8---..", "9----.", "..-.-.-", ",--..--", "?..--..", "/-..-.", "=-...-", "--....-",
                    "'.----.", "(-.--.", ")-.--.-", ":---...", ";-.-.-.", "+.-.-.", "@.--.-.", "\".-..-.",
                    "!-.-.--"};
            for (String t : table) {
                CODES.put(t.charAt(0), t.substring(1));
                LETTERS.put(t.substring(1), t.charAt(0));
            }
        }

        /** Samples a tick; each level is measured over the last two ticks. */
        static final int HOP = 64;
        static final double TICK_MS = HOP * 1000.0 / RATE;
        /** The recent peak halves in about three seconds. */
        private static final double PEAK_DECAY = Math.pow(0.5, TICK_MS / 3000);

        /**
         * Tuned to 1000 Hz until setFreq is called.
         */
        private double step = 2 * Math.PI * 1000 / RATE, phase = 0;
        private double sumI, sumQ, prevI, prevQ;
        private int n = 0;
        private double peak = 0;
        private double squelch = 0;
        /**
         * Unlocked range: 70 WPM to 1 WPM.
         */
        private double minDotMs = 1200.0 / 70, maxDotMs = 1200.0;
        double dotMs = 60;
        private boolean keyDown = false, wordPending = false;
        private int markTicks = 0, gapTicks = 0, gapBeforeMark = 0;
        private final StringBuilder code = new StringBuilder();
        private final StringBuilder out = new StringBuilder();

        void setFreq(double hz) {
            step = 2 * Math.PI * hz / RATE;
        }

        /** i_squelch in millionths of full scale. */
        void setSquelch(int iSquelch) {
            squelch = iSquelch / 1000000.0;
        }

        /** Locked, the dot length stays within the speeds (index i is i + 1 WPM). */
        void setSpeedLock(boolean lock, int minIndex, int maxIndex) {
            // Unlocked, indexes 69 and 0 give 70 and 1 WPM. Locked 11..35 gives 12..36 WPM, a dot
            // of 33 to 100 ms.
            minDotMs = 1000 * dotSeconds(lock ? maxIndex : 69);
            maxDotMs = 1000 * dotSeconds(lock ? minIndex : 0);
            dotMs = Math.max(minDotMs, Math.min(maxDotMs, dotMs));
        }

        /** The characters decoded since the last call. */
        String take() {
            String s = out.toString();
            out.setLength(0);
            return s;
        }

        void addSample(short s) {
            // Mixing with the tuned frequency moves the tone to zero, giving its in-phase and
            // quadrature sums.
            sumI += s * Math.cos(phase);
            sumQ -= s * Math.sin(phase);
            phase += step;
            if (phase > 2 * Math.PI) phase -= 2 * Math.PI;
            if (++n < HOP) return;
            // Adding the previous hop measures over 128 samples, with windows overlapping by half.
            double i = sumI + prevI, q = sumQ + prevQ;
            prevI = sumI;
            prevQ = sumQ;
            sumI = sumQ = 0;
            n = 0;
            // A tone of amplitude A sums to about A × samples / 2, so this gives A / 32768.
            tick(2 * Math.hypot(i, q) / (2 * HOP * 32768.0));
        }

        /** One tick with the tone's amplitude as a share of full scale. */
        void tick(double level) {
            peak = Math.max(level, peak * PEAK_DECAY);
            // Hysteresis: the key goes down above half the recent peak and stays down above 35%,
            // always above the squelch.
            boolean down = level > squelch && level > (keyDown ? 0.35 : 0.5) * peak;
            if (down) {
                if (!keyDown) {
                    keyDown = true;
                    // The gap before the mark is kept, so a dropped click can be merged back into
                    // the silence.
                    gapBeforeMark = gapTicks;
                    markTicks = 0;
                }
                markTicks++;
                return;
            }
            if (keyDown) {
                keyDown = false;
                if (onMark(markTicks * TICK_MS)) {
                    gapTicks = 0;
                } else {
                    gapTicks = gapBeforeMark + markTicks;
                }
            }
            gapTicks++;
            double gapMs = gapTicks * TICK_MS;
            // With a 60 ms dot, a letter ends after 120 ms of silence and a word space follows at
            // 300 ms.
            if (code.length() > 0 && gapMs >= 2 * dotMs) {
                Character c = LETTERS.get(code.toString());
                // A pattern not in the table gives '*'.
                out.append(c == null ? UNKNOWN : c.charValue());
                code.setLength(0);
                wordPending = true;
            }
            if (wordPending && gapMs >= 5 * dotMs) {
                out.append(' ');
                wordPending = false;
            }
        }

        /** A mark under a third of a dot is a click and is dropped; returns whether it counted. */
        private boolean onMark(double ms) {
            if (ms < dotMs / 3) return false;
            // Marks from 2 dots up are dashes and count as 3 dots when adapting: at 60 ms a 100 ms
            // dot moves the estimate to 68 ms.
            boolean dash = ms >= 2 * dotMs;
            code.append(dash ? '-' : '.');
            dotMs = 0.8 * dotMs + 0.2 * (dash ? ms / 3 : ms);
            dotMs = Math.max(minDotMs, Math.min(maxDotMs, dotMs));
            return true;
        }
    }
}
