/*
 * Stand-in for the phone: under Robolectric it grants the permissions the manifest asks for (as a
 * user tapping Allow), gives the installed package a signature, launches MainActivity, starts
 * each service the app asks for, runs the main looper, feeds the microphone in real time from a
 * 16-bit mono 11025 Hz WAV (-Dcwget.wav, else silence), paces the speaker (AudioTrack) to real
 * time and keeps what it plays, and after -Dcwget.seconds prints what the main screen shows and
 * saves a screenshot and the speaker's sound under target/. -Dcwget.type types text into the TX
 * window and taps Send.  Run: mvn -q test -Dtest=PhoneHost
 */
package com.zaltavex.cwget.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltavex.cwget.GpsService;
import com.zaltavex.cwget.MainActivity;
import com.zaltavex.cwget.NativeLib;
import com.zaltavex.cwget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {
    public static final int RATE = 11025;

    /** What the speaker played since the start, 16-bit little-endian mono. */
    public static final ByteArrayOutputStream speaker = new ByteArrayOutputStream();

    @Test
    public void run() throws Exception {
        String wav = System.getProperty("cwget.wav", "");
        microphone(wav.length() > 0 ? readWav(new File(wav)) : new short[0]);
        ActivityController<MainActivity> main = launch();
        String type = System.getProperty("cwget.type", "");
        if (type.length() > 0) {
            pump(1000);
            ((EditText) main.get().findViewById(R.id.etTxWindow)).setText(type);
            main.get().findViewById(R.id.sendButton).performClick();
        }
        String seconds = System.getProperty("cwget.seconds", "");
        pump(1000L * (seconds.length() > 0 ? Integer.parseInt(seconds) : 10));
        System.out.println(screen(main.get()));
        screenshot(main.get(), new File("target/screen.png"));
        writeWav(speaker.toByteArray(), new File("target/speaker.wav"));
        shutdown(main);
    }

    /** Grants the requested permissions, signs the package, launches MainActivity and its services. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("cwget-host".getBytes("UTF-8"))};
        String[] asked = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        speaker.reset();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            private long start = 0, played = 0;

            @Override
            public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
                synchronized (speaker) {
                    speaker.write(data, 0, data.length);
                }
                if (start == 0) start = System.currentTimeMillis();
                played += data.length / 2;
                pace(start, played, 200);
            }
        });
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        pump(100);
        return main;
    }

    /** Feeds the microphone from these samples in real time, then silence. */
    public static void microphone(final short[] samples) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long start = 0, pos = 0;

            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean isBlocking) {
                if (start == 0) start = System.currentTimeMillis();
                for (int i = 0; i < size; i++, pos++) buf[off + i] = pos < samples.length ? samples[(int) pos] : 0;
                pace(start, pos, 0);
                return size;
            }
        });
    }

    /** Sleeps until the samples done are no more than lead ms ahead of the time since start. */
    static void pace(long start, long samplesDone, long leadMs) {
        long due = start + samplesDone * 1000 / RATE - leadMs;
        long now = System.currentTimeMillis();
        if (due > now) NativeLib.Sleep((int) (due - now));
    }

    /** Runs the main looper for ms of real time, starting the services the app asks for. */
    public static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            NativeLib.Sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void startService(Intent intent) {
        try {
            Class c = Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(c, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Closes the screen and stops the radio, so the next start finds neither. */
    public static void shutdown(ActivityController<MainActivity> main) {
        NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, MainActivity.REMOTE_SOCKET_EXIT_CMD);
        for (int i = 0; i < 100 && GpsService.isRunning; i++) pump(50);
        main.pause().stop().destroy();
        ShadowAudioTrack.resetTest();
    }

    /** Title, TX and RX labels, RX window and TX progress line. */
    public static String screen(MainActivity a) {
        return "title: " + a.getActionBar().getTitle()
                + "\nlabels: " + text(a, R.id.tvTxFreqCurr) + text(a, R.id.tvRxFreqCurr)
                + "\nRX window: " + text(a, R.id.etRxWindow)
                + "\nTX progress: [" + text(a, R.id.etTxProgress) + "]";
    }

    public static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void screenshot(MainActivity a, File png) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png.getPath());
    }

    /** The samples of a 16-bit PCM WAV file's data chunk. */
    public static short[] readWav(File f) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        b.position(12);
        while (b.remaining() >= 8) {
            byte[] id = new byte[4];
            b.get(id);
            int len = b.getInt();
            if (new String(id, "US-ASCII").equals("data")) {
                short[] s = new short[Math.min(len, b.remaining()) / 2];
                b.asShortBuffer().get(s);
                return s;
            }
            b.position(b.position() + len + (len & 1));
        }
        return new short[0];
    }

    public static void writeWav(byte[] pcm, File f) throws Exception {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(pcm.length);
        FileOutputStream out = new FileOutputStream(f);
        out.write(h.array());
        out.write(pcm);
        out.close();
    }
}
