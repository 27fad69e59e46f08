/*
 * Checks how the app starts and stops under Robolectric: the main screen, the radio service and
 * how each follows the other. Each test starts from a fresh launch with a silent microphone. Each
 * ends with a shutdown that sends the exit command over the socket and destroys the screen, so the
 * next test finds no service still running. Service state is read through the static members
 * GpsService.isRunning, threadStop and getRxText, and through shared preferences.
 */
package com.zaltavex.cwget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zaltavex.cwget.stubs.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The app started as the phone starts it, the radio service and its link with the screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        // The source must be installed before launch, since the service reads the microphone as
        // soon as it starts; an empty array makes every read return zeros.
        PhoneHost.microphone(new short[0]);
        main = PhoneHost.launch();
    }

    @After
    public void stop() {
        // Shutdown pumps in 50 ms steps, up to 100 times (about 5 s), until GpsService.isRunning
        // drops.
        PhoneHost.shutdown(main);
    }

    @Test
    public void mainScreenShowsDemoTitleWaterfallAndNotification() {
        // The RX label is filled after launch, so the test waits for it before checking the other
        // fields; 1000 is what a fresh start with no settings shows.
        assertTrue(Radio.waitFor(() -> PhoneHost.text(main.get(), R.id.tvRxFreqCurr).contains("RX:1000"), 3000));
        assertEquals("CwGet 1.0 (DEMO)", main.get().getActionBar().getTitle().toString());
        assertEquals("TX:1000", PhoneHost.text(main.get(), R.id.tvTxFreqCurr));
        assertTrue(((ImageView) main.get().findViewById(R.id.iviewWaterFall)).getDrawable() instanceof BitmapDrawable);
        assertTrue(GpsService.isRunning);
        assertFalse(main.get().isFinishing());
        assertEquals(null, ShadowToast.getLatestToast());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Exactly one notification is expected while the service runs, and none is left over from
        // an earlier test.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void exitInMenuStopsServiceAndClosesScreen() {
        // The menu handler is called directly with a fake item, as no real menu is opened.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        assertFalse(GpsService.isRunning);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void serviceEndingOnItsOwnClosesScreen() {
        // The exit command reaches the service without the menu, so the screen must notice on its
        // own that the service has ended and finish.
        Radio.command(MainActivity.REMOTE_SOCKET_EXIT_CMD);
        assertTrue(Radio.waitFor(() -> main.get().isFinishing(), 3000));
        assertFalse(GpsService.isRunning);
    }

    @Test
    public void threadStopEndsTheWorkerAndIsCleared() {
        GpsService.threadStop = true;
        assertTrue(Radio.waitFor(() -> !GpsService.isRunning, 3000));
        // The flag must be back to false once the worker has stopped.
        assertFalse(GpsService.threadStop);
    }

    @Test
    public void starterServiceStartsRadioWithNoScreen() {
        // Closing first leaves the starter service as the only thing that can start the radio.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        assertFalse(GpsService.isRunning);
        ServiceController<StarterService> starter =
                Robolectric.buildService(StarterService.class, new Intent()).create().startCommand(0, 1);
        assertTrue(Radio.waitFor(() -> GpsService.isRunning, 3000));
        Radio.command(MainActivity.REMOTE_SOCKET_EXIT_CMD);
        assertTrue(Radio.waitFor(() -> !GpsService.isRunning, 3000));
        starter.destroy();
        // The worker thread of the starter service, found by its thread name, must end after
        // destroy.
        assertTrue("the starter's worker thread ends with it", Radio.waitFor(() -> Thread.getAllStackTraces()
                .keySet().stream().noneMatch(t -> t.getName().equals("IntentService[cwgetStarterService]")), 3000));
    }

    @Test
    public void settingsApplyReachesRunningService() {
        // The result is ignored; this only waits for the first label, so the later change from
        // 1000 to 1500 can be seen.
        Radio.waitFor(() -> PhoneHost.text(main.get(), R.id.tvRxFreqCurr).contains("RX:1000"), 3000);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((android.widget.EditText) settings.get().findViewById(R.id.etRxFreq)).setText("1500");
        settings.get().findViewById(R.id.setApplyButton).performClick();
        assertTrue(Radio.waitFor(() -> PhoneHost.text(main.get(), R.id.tvRxFreqCurr).contains("RX:1500"), 3000));
        // TX stays at 1000, so Apply changed only the RX frequency.
        assertEquals("TX:1000", PhoneHost.text(main.get(), R.id.tvTxFreqCurr));
    }

    @Test
    public void squelchDragReachesServiceAndSilencesDecoding() {
        ImageView wf = main.get().findViewById(R.id.iviewWaterFall);
        Radio.waitFor(() -> wf.getDrawable() instanceof BitmapDrawable, 3000);
        // The view must be laid out before getWidth returns its real size.
        PhoneHost.pump(300);
        float x = wf.getWidth() - 5;
        long t = 0;
        wf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        // The drag stays 5 px inside the right edge and runs from y 100 to y -2000, far above the
        // view, which pushes squelch to its top stored value of 1000000.
        wf.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, -2000, 0));
        wf.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, -2000, 0));
        assertEquals(1000000, RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.HFP_PREFERENCES, 0).getInt("i_squelch", 0));
        // The decoded text is recorded before any Morse is heard.
        String before = String.valueOf(GpsService.getRxText());
        // This gives the service time to take the new squelch before the Morse audio of TEST
        // arrives.
        PhoneHost.pump(400);
        PhoneHost.microphone(Radio.morse("TEST", 20, 1000));
        PhoneHost.pump(3000);
        assertEquals(before, String.valueOf(GpsService.getRxText()));
    }
}
