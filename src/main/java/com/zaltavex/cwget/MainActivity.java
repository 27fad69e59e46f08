/*
 * Runs the main screen of a receive/transmit text app and links it to a background service through
 * local datagram sockets, shared preferences and files. doInit sets up socket names, folders and
 * preference handles. onResume binds three datagram sockets and starts RxInputLoop, a polling
 * thread that posts each packet to the UI thread. TX-state packets drive the lamp and progress
 * line, info packets reload the received text from GpsService, and waterfall packets redraw the
 * spectrum with its markers. Drags on the spectrum send RX-frequency commands or save a squelch
 * value, and outgoing text is queued as files in the to_send folder. onPause, onStop and onDestroy
 * stop the thread before closing the sockets.
 */
package com.zaltavex.cwget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Handles picks from the long-press popup menu through OnListAlertDialogClick, which routes them
 * to the same actions as the options menu.
 */
public class MainActivity extends Activity implements ListAlertDialogFragment.OnItemClickListener {

    public static final String APP_PREFERENCES = "hfp_settings";
    public static final String APP_PREFERENCES_MSGSTR = "msgstr";
    public static final String APP_PREFERENCES_TOSTR = "tostr";
    public static final String APP_PREFERENCES_AVOLUME = "a_volume";
    public static final String APP_PREFERENCES_KEEP_SCREEN = "keep_screen";
    public static final String HFP_PREFERENCES = "hfp_ext_set";
    public static final String INIT_PREFERENCES = "init_ext_set";

    /**
     * Equals SINUS_TABLES_CW_RATIO * 2048, so a fine index divided by this value gives the same
     * fraction of NOMINAL_EQ_RATE as a bin index divided by 2048.
     */
    public static final int FINE_SINUS_TABLE_LEN = 32768;
    /**
     * Range of spectrum bin indices that are drawn. Bins are NOMINAL_EQ_RATE/2048 ≈ 5.38 Hz apart,
     * so 32..558 covers about 172 Hz to 3004 Hz.
     */
    public static final int MAX_CW_FREQ = 558;
    public static final int MIN_CW_FREQ = 32;
    public static final float NOMINAL_EQ_RATE = 11025.0F;
    public static final int SINUS_TABLES_CW_RATIO = 16;

    /**
     * Public mutable statics with defaults; nothing in this class reads or writes them.
     */
    public static int hfpTxFreq = 2100;
    public static int hfpRxFreq = 2100;
    public static int hfpSpeed = 2;
    public static int hfpFec = 1;
    public static int hfpShift = 2;
    /**
     * Lamp states passed to SetTxLamps. Only RX_LAMP_GRAY gets its own image; every other value
     * shows the red lamp.
     */
    public static final int RX_LAMP_BUSY = 1;
    public static final int RX_LAMP_GRAY = 0;
    public static final int RX_LAMP_RED = 4;
    public static final int RX_LAMP_YELLOW = 2;
    public static final int RX_LAMP_GREEN = 3;
    public static final int RX_LAMP_GREEN_AT_GRAY = 5;
    public static boolean needAccountChooser = true;
    public static String[] strMessages = {" ", " "};
    /**
     * Filled by doInit. The "@"-prefixed names go to NativeLib.sendAsciizToUnixSocket, and the
     * plain names are bound through LocalSocketAddress, whose one-argument form uses Android's
     * abstract namespace.
     */
    public static String REMOTE_SOCKET1;
    public static String RX_INFO_SOCKET1;
    public static String PACKAGE_ID;
    public static String DATA_SOCKET;
    public static String RX_INFO_SOCKET;
    public static String DATA_TX_SOCKET;
    public static String RX_WF_SOCKET;
    public static String GPS_IN_SOCKET;
    public static String GPS_IN_SOCKET1;
    /**
     * Receive header and body flag values; nothing in this class reads them.
     */
    public static final byte RX_FLAG_HEADER_MSG = 1;
    public static final byte RX_FLAG_HEADER_BEACON = 2;
    public static final byte RX_FLAG_HEADER_ACK = 3;
    public static final byte RX_FLAG_BODY_BEACON = 4;
    public static final byte RX_FLAG_BODY_MSG_GOOD = 5;
    public static final byte RX_FLAG_BODY_MSG_BAD = 6;
    /**
     * Command strings written to REMOTE_SOCKET1. Frequency commands add "=<tenths of Hz>" to a
     * similar prefix.
     */
    public static final String REMOTE_SOCKET_TUNE_RX_CMD = "com.zaltavex.cwget.cmd.tune.rx";
    public static final String REMOTE_SOCKET_ABORT_TX_CMD = "com.zaltavex.cwget.cmd.txabort";
    public static final String REMOTE_SOCKET_EXIT_CMD = "com.zaltavex.cwget.cmd.exit";
    public static final String REMOTE_SOCKET_BEACON_NOW_CMD = "com.zaltavex.cwget.cmd.beacon.now";
    /**
     * Set by doInit: the public Documents/CwGet folder, the app's private files folder, and its
     * to_send subfolder where SaveFileToSend drops outgoing messages.
     */
    public static File fOutputDir;
    public static File fWorkDir;
    public static File fToSendDir;
    /**
     * Set when permissions are missing at onCreate or onResume; the next onResume then calls
     * onNeedRestart instead of starting the screen.
     */
    public static boolean NeedRebootNow;

    public static String LOGTAG = "cwgetMainActivity";

    /**
     * Both set by doInit: spSettings holds app options (volume, zoom, beacon text, counters) and
     * spSettingsExt holds the receiver/transmitter settings.
     */
    private static SharedPreferences spSettings;
    private static SharedPreferences spSettingsExt;

    /**
     * Last waterfall datagram, 4096 bytes. Byte 3 holds the level nibble, bytes 4-9 hold
     * little-endian RX, TX and squelch words, and 16-bit spectrum curves start at offsets 68 and
     * 1268, read by getYval.
     */
    private static byte[] bFftStruct;

    /**
     * AskLoopFlag asks RxInputLoop to keep running and LoopRunningFlag reports that it is running;
     * both are volatile because the loop thread and the UI thread share them.
     */
    private volatile boolean AskLoopFlag=false;
    private volatile boolean LoopRunningFlag=false;
    /**
     * Drag state for the waterfall touch handler: the start point, the marker positions when the
     * press began, and the preview positions that onWfUpdated draws in black.
     */
    private boolean bWfPressed=false;
    private boolean bWfNeedRepaintX=false;
    private boolean bWfNeedRepaintY=false;
    private float fWfStartX=0;
    private float fWfStartY=0;
    private float xFreqStart=0;
    private float ySquelchStart=0;
    private float xFreqNew=0;
    private float ySquelchNew=0;
    private float xFreq=0;
    private float ySquelch=0;

    /**
     * Fixed by the first move of at least half a pixel and kept until the finger lifts, so one
     * gesture never changes both frequency and squelch.
     */
    private int iWfDirection = 0; /* 0-undefined, 1-freq 2-squelch */
    /**
     * Pixel x at which bin MIN_CW_FREQ would be drawn; it can be negative when that bin is left of
     * the view. Recomputed in each onWfUpdated.
     */
    private int iFFTBarOffset=0;
    /**
     * View size from the latest onWfUpdated; the touch handler uses it for the right-edge squelch
     * zone and the squelch limits.
     */
    private int iHeight=100;
    private int iWidth=400;


    private ImageView ivWaterFall = null;
    private ImageView ivTxLamps = null;

    private ImageView ivTxFreqSet = null;
    private ImageView ivTxFreqReset = null;
    private ImageView ivRxFreqReset = null;
    private ImageView ivAfc = null;
    private ImageView ivToMax = null;


    /**
     * Last RX/TX frequencies shown, in tenths of Hz. onResume zeroes them so the next waterfall
     * packet rewrites both labels.
     */
    private int iDcHzTxFreqCurr=0;
    private int iDcHzRxFreqCurr=0;
    /**
     * Debounce for the five icon buttons: a press lights one icon and ignores further presses
     * until onWfUpdated sees 300 ms passed and restores all icons.
     */
    private boolean iconPressed=false;
    private long iconTimer=0;

    /**
     * Reused drawing target, reallocated only when the waterfall view changes size.
     */
    private Bitmap imBitmap = null;
    private int waterFallWidth=-1;
    private int waterFallHeight=-1;

    /**
     * Polyline buffer for drawLines, sized iWidth*4+16 floats so one point per visible bin (4
     * floats each) fits.
     */
    private float[] xyPoints = null;

    /**
     * Copy of the last TX-state datagram, filled on the loop thread and read by onTxState on the
     * UI thread; bytes beyond a shorter packet keep earlier contents.
     */
    private byte[] TxState = new byte[256];
    /**
     * Caches of the last lamp and level shown, so repeated identical packets skip view updates; -1
     * forces the first update.
     */
    private int LampState  = -1;
    private int TxLampState = -1;
    private int soundVol  = -1;

    /**
     * Pixels per spectrum bin: stored index_zoom plus one, set in onResume. iCenterFreq is the bin
     * kept in the middle of the view; 186 matches 1000 Hz.
     */
    private int iZoom=2;
    private int iCenterFreq = 186;

    private int msgDirCounter = 0;

    ArrayList<Item> items;
    private ListAdapter adapter = null;
    private boolean FileListEnabled = true;

    private EditText etTxProgress;
    private EditText etRxWindow;
    private EditText etTxWindow;
    private static Button sendButton;

    private TextView tvTxFreqCurr;
    private TextView tvRxFreqCurr;

    /**
     * Created on the UI thread, so runnables posted from RxInputLoop run on the UI thread.
     */
    final Handler myHandler = new Handler();
    private RxInputLoop RxLoop = null;

    /**
     * Bound in onCreate and onResume, closed and nulled on pause, stop and destroy; RxInputLoop
     * skips any that is null.
     */
    LocalSocket ls_data = null;
    LocalSocket ls_info = null;
    LocalSocket ls_wf   = null;

    /**
     * The result of delete is ignored, so a file that cannot be removed stays without notice.
     */
    public static void deleteFile(File f) {
        try {
            f.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Hands out message numbers cycling through 301..999, saved after each call. With nothing
     * stored the default 300 gives 301; after 999 the increment to 1000 wraps back to 301. Before
     * doInit has run it returns 301 without saving.
     */
    public static int GetGateMessNumber() {
        int num = 301;
        if(spSettings == null) return num;
        num = spSettings.getInt("gate_mess_number", 300);
        num++;
        if(num < 301 || num > 999) num = 301;
        SharedPreferences.Editor ed = spSettings.edit();
        ed.putInt("gate_mess_number", num);
        ed.commit();
        return num;
    }

    /**
     * Needs only a Context. Sets up socket names, preference handles and folders, and records the
     * folder paths in INIT_PREFERENCES.
     */
    public static void doInit(Context context) {
        String extPath;
        SharedPreferences.Editor edInit;
        File fCwGet;
        long l;

        PACKAGE_ID         =       BuildConfig.APPLICATION_ID;
        DATA_SOCKET        =       PACKAGE_ID+".rx.data";
        RX_INFO_SOCKET     =       PACKAGE_ID+".rx.info";
        RX_INFO_SOCKET1    =       "@"+RX_INFO_SOCKET;
        DATA_TX_SOCKET     =       PACKAGE_ID+".tx.data";
        RX_WF_SOCKET       =       PACKAGE_ID+".rx.wf";
        GPS_IN_SOCKET      =       PACKAGE_ID+".gps.in";
        GPS_IN_SOCKET1     =       "@"+GPS_IN_SOCKET;
        REMOTE_SOCKET1 = "@"+PACKAGE_ID+".rx.in";

        spSettings = context.getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        spSettingsExt = context.getSharedPreferences(HFP_PREFERENCES, MODE_PRIVATE);

        edInit = context.getSharedPreferences(INIT_PREFERENCES, MODE_PRIVATE).edit();

        // The external path is stored even though mkdirs results are not checked; a folder that
        // cannot be created still has its path recorded.
        File externalDocPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        extPath = externalDocPath.getAbsolutePath();
        edInit.putString("extpath", extPath);

        fOutputDir = new File(externalDocPath, "CwGet");
        fOutputDir.mkdirs();
        // Created as a folder, not a file; its ".MSG" ending makes it one of the folders
        // getMsgDirCount counts.
        fCwGet = new File(fOutputDir, "0010-RX-TX.MSG");
        fCwGet.mkdirs();
        Log.i(LOGTAG, "output folder: "+fOutputDir.getAbsolutePath());
        edInit.putString("outpath", fOutputDir.getAbsolutePath());

        fWorkDir = context.getApplicationContext().getFilesDir();
        fWorkDir.mkdirs();
        edInit.putString("intpath", fWorkDir.getAbsolutePath());

        fToSendDir = new File(fWorkDir, "to_send");
        fToSendDir.mkdirs();
        Log.i(LOGTAG, "to send folder: "+fToSendDir.toString());

        edInit.commit();

        // first_start is written only while it is still 0, so it keeps the first launch time in
        // epoch seconds; is_goog is rewritten to 1 on every call.
        l = spSettings.getLong("first_start", 0);
        SharedPreferences.Editor ed=spSettings.edit();
        ed.putInt("is_goog", 1);
        if(l == 0) {
            l = System.currentTimeMillis()/1000;
            ed.putLong("first_start", l);
        }
        ed.commit();
    }


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOGTAG, "onCreate ... ");
        setContentView(R.layout.activity_main);

        // Runs before the permission check because the preference handles and socket names it sets
        // are needed even on the early-return path.
        doInit(this);

        int iPermissions;
        NeedRebootNow = false;
        iPermissions = checkAndSetPermissions();
        Log.i(LOGTAG, "checkAndSetPermissions: "+iPermissions);

        // When a permission is missing, no views are wired; onResume sees NeedRebootNow and shuts
        // the screen down with a restart notice.
        if(iPermissions != 0) {
            NeedRebootNow = true;
            return;
        }
        AskLoopFlag = false;
        RxLoop = null;
        LoopRunningFlag = false;
        // Zeroed so onWfUpdated reads zero curves and markers until the first waterfall packet
        // arrives.
        bFftStruct = new byte[4096];
        for(int i=0; i<bFftStruct.length; i++) bFftStruct[i] = 0;

        ivWaterFall = (ImageView) findViewById(R.id.iviewWaterFall);
        // Reads drags on the spectrum: a mostly horizontal drag moves the RX marker, a mostly
        // vertical drag in the right 20% of the view moves the squelch line. Nothing is sent until
        // the finger lifts. Returning true keeps the gesture with this view.
        ivWaterFall.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int ievent = event.getAction();
                float x=event.getX(); /* x from 0 */
                float y=event.getY();
                float dx, dy;
                float dxa, dya;

                switch(ievent) {
                    case MotionEvent.ACTION_DOWN:
                        bWfNeedRepaintX=false;
                        bWfNeedRepaintY=false;
                        iWfDirection=0;
                        // Saves both the touch point and the marker positions, so a move sets the
                        // preview to start position plus finger offset and not to the raw finger
                        // position.
                        fWfStartX = x;
                        fWfStartY = y;
                        xFreqStart = xFreq;
                        ySquelchStart = ySquelch;
                        bWfPressed=true;
                        break;
                    case MotionEvent.ACTION_UP:
                        bWfPressed=false;
                        int iRxFreqDesired;
                        int iSquelch;
                        if(bWfNeedRepaintX == true) {
                            // Pixel to bin, then bin to tenths of Hz: bin = (x - offset)/zoom +
                            // 32, Hz = bin * 11025/2048. Example: zoom 2, offset -108, drop at x
                            // 200: bin 186, 186*5.383 = 1001.3 Hz, sent as 10013.
                            iRxFreqDesired = (int)Math.floor(
                                    ((xFreqNew - iFFTBarOffset)/iZoom+MIN_CW_FREQ) *
                                            NOMINAL_EQ_RATE / (SINUS_TABLES_CW_RATIO * 128) * 10.0f + 0.5f);
                            NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, "com.zaltavex.cwget.cmd.rxfreq=" + iRxFreqDesired);
                        }
                        if(bWfNeedRepaintY == true) {
                            // Above the view gives the maximum 1000000, below it gives 0, and
                            // between them vCalc maps the row on an exponential scale.
                            if(ySquelchNew <= 0.0f) {
                                iSquelch=1000000;
                            } else if(ySquelchNew >= iHeight) {
                                iSquelch=0;
                            } else {
                                iSquelch = (int)Math.floor(1000000 * vCalc(ySquelchNew, iHeight) + 0.5);
                            }
                            // The new squelch is saved to i_squelch, and bumpChangeCounter is then
                            // called on the same preferences.
                            SharedPreferences.Editor ed=spSettingsExt.edit();
                            ed.putInt("i_squelch", iSquelch);
                            ed.commit();
                            SettingsActivity.bumpChangeCounter(spSettingsExt);
                        }
                        bWfNeedRepaintX=false;
                        bWfNeedRepaintY=false;
                        iWfDirection=0;
                        break;
                    // A cancelled gesture drops the preview and sends nothing.
                    case MotionEvent.ACTION_CANCEL:
                        Log.i(LOGTAG, "got ACTION_CANCEL");
                        bWfPressed=false;
                        bWfNeedRepaintX=false;
                        bWfNeedRepaintY=false;
                        iWfDirection=0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move without a tracked press (for example after a cancel) clears the
                        // preview and does nothing else.
                        if(bWfPressed == false) {
                            bWfNeedRepaintX=false;
                            bWfNeedRepaintY=false;
                            break;
                        }
                        dx = x-fWfStartX;
                        dy = y-fWfStartY;
                        dxa=Math.abs(dx);
                        dya=Math.abs(dy);
                        // Horizontal needs |dx| > 2|dy|. Vertical also needs the current x in the
                        // right 20% of the width. Other moves leave the direction undecided and
                        // try again on the next move.
                        if(iWfDirection == 0 && (dxa > 0.5 || dya > 0.5)) {
                            if(dxa > dya*2) iWfDirection = 1;
                            else if(x > iWidth*0.8f && dya > dxa*2) iWfDirection=2;
                        }
                        if(iWfDirection == 1) {
                            bWfNeedRepaintX = false;
                            bWfNeedRepaintY = false;
                            xFreqNew = xFreqStart+dx;
                            bWfNeedRepaintX = true;
                        } else if(iWfDirection == 2) {
                            bWfNeedRepaintX = false;
                            bWfNeedRepaintY = false;
                            ySquelchNew = ySquelchStart + dy;
                            bWfNeedRepaintY = true;
                        }
                        break;
                }
                return true; /* return false to propagate event further */
            }
        });

        int wth = getWindowManager().getDefaultDisplay().getWidth();
        Log.i(LOGTAG, "Display width: "+wth);

        tvTxFreqCurr = (TextView)findViewById(R.id.tvTxFreqCurr);
        tvTxFreqCurr.setSingleLine();
        tvRxFreqCurr = (TextView)findViewById(R.id.tvRxFreqCurr);
        tvRxFreqCurr.setSingleLine();

        ivTxLamps = (ImageView) findViewById(R.id.iviewTxLamps);

        ivTxFreqSet = (ImageView) findViewById(R.id.ivTxFreqSet);
        // Copies the current RX frequency (tenths of Hz, from the last waterfall packet) to the
        // transmitter.
        ivTxFreqSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iconPressed == false) {
                    ivTxFreqSet.setImageResource(R.drawable.icon_v_light);
                    iconTimer = System.currentTimeMillis();
                    iconPressed = true;
                    int iFreq = iDcHzRxFreqCurr;
                    NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, "com.zaltavex.cwget.cmd.txfreq=" + iFreq);
                }
            }
        });
        ivTxFreqReset = (ImageView) findViewById(R.id.ivTxFreqReset);
        ivTxFreqReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iconPressed == false) {
                    ivTxFreqReset.setImageResource(R.drawable.icon_x_light);
                    iconTimer = System.currentTimeMillis();
                    iconPressed = true;
                    // Stored settings are whole Hz; times 10 gives the tenths of Hz that the
                    // command expects.
                    int iFreq = spSettingsExt.getInt("tx_freq_hz", 1000)*10;
                    NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, "com.zaltavex.cwget.cmd.txfreq=" + iFreq);
                }
            }
        });
        ivRxFreqReset = (ImageView) findViewById(R.id.ivRxFreqReset);
        ivRxFreqReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iconPressed == false) {
                    ivRxFreqReset.setImageResource(R.drawable.icon_x_light);
                    iconTimer = System.currentTimeMillis();
                    iconPressed = true;
                    int iFreq = spSettingsExt.getInt("rx_freq_hz", 1000)*10;
                    NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, "com.zaltavex.cwget.cmd.rxfreq=" + iFreq);
                }
            }
        });
        ivAfc = (ImageView) findViewById(R.id.ivAfc);
        ivAfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iconPressed == false) {
                    ivAfc.setImageResource(R.drawable.icon_v_light);
                    iconTimer = System.currentTimeMillis();
                    iconPressed = true;
                    NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, "com.zaltavex.cwget.cmd.makeafc");
                }
            }
        });
        ivToMax = (ImageView) findViewById(R.id.ivToMax);
        ivToMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iconPressed == false) {
                    ivToMax.setImageResource(R.drawable.icon_v_light);
                    iconTimer = System.currentTimeMillis();
                    iconPressed = true;
                    NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, "com.zaltavex.cwget.cmd.makegtm");
                }
            }
        });

        etTxProgress = (EditText)findViewById(R.id.etTxProgress);

        etRxWindow = (EditText)findViewById(R.id.etRxWindow);
        etTxWindow = (EditText)findViewById(R.id.etTxWindow);
        // Progress and RX views are display-only: not clickable, and the RX view not focusable.
        etTxProgress.setClickable(false);
        // TYPE_NULL stops the keyboard from opening for the progress line.
        etTxProgress.setInputType(InputType.TYPE_NULL);
        etTxProgress.setSingleLine();
        etRxWindow.setClickable(false);
        etRxWindow.setFocusable(false);
        etRxWindow.setInputType(10*0x10000+1);
        etTxWindow.setInputType(10*0x10000+1);

        // The keep_screen option keeps the display on and turns it on when this window is shown.
        int i = spSettings.getInt("keep_screen", 0);
        if(i != 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        int noAd;
        checkAppSignature(this);
        // A nonzero result selects demo mode: settings are reset to defaults and the title gets
        // "(DEMO)".
        noAd = FchatUtils.checkRegData(LOGTAG, this);

        // Skipped while GpsService.isRunning is set, so settings are only rewritten when the
        // service is not up.
        if(!GpsService.isRunning) {
            if(noAd != 0) {
                clearSettings();
            } else {
                // Each key is read with its default and written back, so every key exists
                // afterwards with either the stored value or the default. The local iZoom hides
                // the field of the same name and only reaches preferences.
                int iTxFreq =       spSettingsExt.getInt("tx_freq_hz", 1000);
                int iRxFreq =       spSettingsExt.getInt("rx_freq_hz", 1000);
                int iSquelch =      spSettingsExt.getInt("i_squelch", 6000);
                int iSpeedLock =    spSettingsExt.getInt("speed_lock", 1);
                int iMinLockSpeed = spSettingsExt.getInt("min_lock_speed", 11);
                int iMaxLockSpeed = spSettingsExt.getInt("max_lock_speed", 35);
                int iTxSpeed =      spSettingsExt.getInt("i_tx_speed", 19);
                int iBeaEnable =    spSettingsExt.getInt("bea_enable", 0);
                int iBeaTimeout =   spSettingsExt.getInt("bea_timeout", 30);
                int iChCounter =    spSettingsExt.getInt("ch_counter", 1);
                String BeaconStr =  spSettings.getString("beacon_message", "= Hello world =");
                int iZoom =         spSettings.getInt("index_zoom", 1);
                int iVolume =       spSettings.getInt("a_volume", 10);
                SharedPreferences.Editor ed = spSettingsExt.edit();
                ed.putInt("tx_freq_hz", iTxFreq);
                ed.putInt("rx_freq_hz", iRxFreq);
                ed.putInt("i_squelch", iSquelch);
                ed.putInt("speed_lock", iSpeedLock);
                ed.putInt("min_lock_speed", iMinLockSpeed);
                ed.putInt("max_lock_speed", iMaxLockSpeed);
                ed.putInt("i_tx_speed", iTxSpeed);
                ed.putInt("bea_enable", iBeaEnable);
                ed.putInt("bea_timeout", iBeaTimeout);
                ed.putInt("ch_counter", iChCounter);
                ed.commit();
                SharedPreferences.Editor ed1 = spSettings.edit();
                // Keeps the zoom index in 0..7, so onResume's iZoom stays between 1 and 8 pixels
                // per bin.
                iZoom &= 0x07;
                ed1.putInt("index_zoom", iZoom);
                ed1.putInt(APP_PREFERENCES_AVOLUME, iVolume);
                ed1.putString("beacon_message", BeaconStr);
                ed1.commit();
                BeaconSettingsActivity.SaveMessageBody(BeaconStr, "beacon_body.txt");
            }
        }
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if(noAd == 0) {
                getActionBar().setTitle("CwGet " + version);
            } else {
                getActionBar().setTitle("CwGet " + version + " (DEMO)");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Each socket is bound only if not already present; a failure of any kind leaves it null,
        // and RxInputLoop then skips it.
        if(ls_data == null) {
            try {
                ls_data = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress localSocketAddress = new LocalSocketAddress(DATA_SOCKET);
                ls_data.bind(localSocketAddress);
            } catch (IOException e) {
                ls_data = null;
            } catch (Exception e) {
                ls_data = null;
            } catch (Throwable t) {
                ls_data = null;
            }
        }
        if(ls_info == null) {
            try {
                ls_info = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress localSocketAddress = new LocalSocketAddress(RX_INFO_SOCKET);
                ls_info.bind(localSocketAddress);
            } catch (IOException e) {
                ls_info = null;
            } catch (Exception e) {
                ls_info = null;
            } catch (Throwable t) {
                ls_info = null;
            }
        }

        if(ls_wf == null) {
            try {
                ls_wf = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress localSocketAddress = new LocalSocketAddress(RX_WF_SOCKET);
                ls_wf.bind(localSocketAddress);
            } catch (IOException e) {
                ls_wf = null;
            } catch (Exception e) {
                ls_wf = null;
            } catch (Throwable t) {
                ls_wf = null;
            }
        }

        sendButton = (Button) findViewById(R.id.sendButton);
        // The box is cleared before saving, so the typed text is lost if the file cannot be
        // written. The text is queued as Windows-1251 bytes.
        sendButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = etTxWindow.getText().toString();
                etTxWindow.setText("");
                SaveFileToSend(s, "WINDOWS-1251");
            }
        });

        sendButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Builds a popup with ten entries as items_text_N/items_val_N pairs. The
                // "main_menu_popup" tag and the values are what OnListAlertDialogClick matches.
                ListAlertDialogFragment popUp = new ListAlertDialogFragment();
                Bundle arguments = new Bundle();
                arguments.putString("items_count", "10");
                arguments.putString("items_text_0", getString(R.string.action_help));
                arguments.putString("items_val_0", "action_help");
                arguments.putString("items_text_1", getString(R.string.action_settings));
                arguments.putString("items_val_1", "action_settings");
                arguments.putString("items_text_2", getString(R.string.action_beacon_settings));
                arguments.putString("items_val_2", "action_beacon_settings");
                arguments.putString("items_text_3", getString(R.string.action_send_text_file));
                arguments.putString("items_val_3", "action_send_text_file");
                arguments.putString("items_text_4", getString(R.string.action_abort_tx));
                arguments.putString("items_val_4", "action_abort_tx");
                arguments.putString("items_text_5", getString(R.string.action_send_beacon));
                arguments.putString("items_val_5", "action_send_beacon");
                arguments.putString("items_text_6", getString(R.string.action_about));
                arguments.putString("items_val_6", "action_about");
                arguments.putString("items_text_7", getString(R.string.action_contact_us));
                arguments.putString("items_val_7", "action_contact_us");
                arguments.putString("items_text_8", getString(R.string.action_unlock));
                arguments.putString("items_val_8", "action_unlock");
                arguments.putString("items_text_9", getString(R.string.action_exit));
                arguments.putString("items_val_9", "action_exit");
                arguments.putString("list_title", "");
                arguments.putString("cancel_text", getString(R.string.cancel_1));

                popUp.setArguments(arguments);
                popUp.SetItems(null, "main_menu_popup", "", "");
                popUp.show(getFragmentManager(), "main_menu_popup");
                return true;
            }
        });
    }

    /**
     * Writes the same defaults that onCreate uses when keys are missing, then rewrites the beacon
     * body file with the default text.
     */
    private void clearSettings() {
        SharedPreferences.Editor ed = spSettingsExt.edit();
        ed.putInt("tx_freq_hz", 1000);
        ed.putInt("rx_freq_hz", 1000);
        ed.putInt("i_squelch", 6000);
        ed.putInt("speed_lock", 1);
        ed.putInt("min_lock_speed", 11);
        ed.putInt("max_lock_speed", 35);
        ed.putInt("i_tx_speed", 19);
        ed.putInt("bea_enable", 0);
        ed.putInt("bea_timeout", 30);
        ed.putInt("ch_counter", 1);
        ed.commit();
        SharedPreferences.Editor ed1 = spSettings.edit();
        ed1.putInt("index_zoom", 1);
        ed1.putInt(APP_PREFERENCES_AVOLUME, 10);
        ed1.putString("beacon_message", "= Hello world =");
        ed1.commit();
        BeaconSettingsActivity.SaveMessageBody("= Hello world =", "beacon_body.txt");
    }


    /**
     * Exponential scale for squelch: 1 at the top row and e^-5.75646 ≈ 0.00316 at row height-1.
     * Times 1000000 this gives about 3162 at the bottom. Exp never returns a negative value, so
     * the clamp below only guards the zero case.
     */
    double vCalc(float fv, int y_height) {
        double vd;
        vd = Math.exp(-fv * 5.75646 / (y_height-1));
        if(vd <= 0.0) vd = 0.0;
        return(vd);
    }

    /**
     * Writes build constants to the log; nothing in this class calls it.
     */
    void printBuildValues() {
        Log.i(LOGTAG, "DEBUG:  "+BuildConfig.DEBUG);
        Log.i(LOGTAG, "APPLICATION_ID:  "+BuildConfig.APPLICATION_ID);
        Log.i(LOGTAG, "BUILD_TYPE:  "+BuildConfig.BUILD_TYPE);
        Log.i(LOGTAG, "FLAVOR:  "+BuildConfig.FLAVOR);
        Log.i(LOGTAG, "VERSION_CODE:  "+BuildConfig.VERSION_CODE);
        Log.i(LOGTAG, "VERSION_NAME:  "+BuildConfig.VERSION_NAME);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The buy entry is inflated but always hidden.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem mi = menu.findItem(R.id.action_buy);
        if(mi != null) {
            mi.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        Log.i(LOGTAG, "onOptionsItemSelected ...");
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.action_settings) {
            i = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.action_unlock) {
            i = new Intent(getBaseContext(), RegActivity.class);
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.action_send_text_file) {
            doSendTextFromFile();
            return true;
        } else if (item.getItemId() == R.id.action_beacon_settings) {
            i = new Intent(getBaseContext(), BeaconSettingsActivity.class);
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.action_abort_tx) {
            NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_ABORT_TX_CMD);
            return true;
        } else if (item.getItemId() == R.id.action_send_beacon) {
            NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_BEACON_NOW_CMD);
            return true;
        } else if (item.getItemId() == R.id.action_about) {
            String s = getString(R.string.url_about);
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.action_buy) {
            String s = getString(R.string.url_buy);
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.action_contact_us) {
            String s = getString(R.string.url_contact);
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.action_exit) {
            // The pause gives the service a moment after doStopService before the activity closes.
            doStopService();
            Sleep(100);
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            doHelp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the help asset named in resources to help.html in the app's external files folder and
     * asks a viewer to open it as HTML. Nothing opens if the copy fails or no activity can handle
     * the intent.
     */
    private void doHelp() {
        int iRv;
        String sFileName;
        StringBuffer sb = new StringBuffer();
        sFileName = getString(R.string.help_file_name);
        sFileName = sFileName.trim();

        iRv = CopyFromAssetToLocal(sFileName, "help.html", sb);
        if (iRv != 0) {
            return;
        }
        try {
            File toOpen = new File(sb.toString());
            // Above API 23 it passes a FileProvider content URI with a read grant; older versions
            // get a plain file URI.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Uri path = FileProvider.getUriForFile(getApplicationContext(), "com.zaltavex.cwget.nogg.provider", toOpen);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(path, "text/html");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else {
                Uri path = Uri.fromFile(toOpen);
                Log.i(LOGTAG, "URI: ["+path.toString()+"]");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "text/html");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        } catch (Throwable t) {
            Log.i(LOGTAG, "THROW: "+t.toString());
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOGTAG,"onPause ...");
        // The loop is stopped and joined before the sockets close, so it is not reading a socket
        // while it is being closed. Each pass sleeps at most 100 ms, so the one-second join
        // usually covers its exit.
        AskLoopFlag = false;
        if(LoopRunningFlag == true && RxLoop != null) {
            try {
                RxLoop.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(ls_data != null) {
            try {
                ls_data.close();
            } catch (Exception e) {
            }
            ls_data = null;
        }
        if(ls_info != null) {
            try {
                ls_info.close();
            } catch (Exception e) {
            }
            ls_info = null;
        }
        if(ls_wf != null) {
            try {
                ls_wf.close();
            } catch (Exception e) {
            }
            ls_wf = null;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOGTAG, "onStop ...");
        // Same stop sequence as onPause; a second run finds the sockets already null and the loop
        // stopped.
        AskLoopFlag = false;
        if(LoopRunningFlag == true && RxLoop != null) {
            try {
                RxLoop.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(ls_data != null) {
            try {
                ls_data.close();
            } catch (Exception e) {
            }
            ls_data = null;
        }
        if(ls_info != null) {
            try {
                ls_info.close();
            } catch (Exception e) {
            }
            ls_info = null;
        }
        if(ls_wf != null) {
            try {
                ls_wf.close();
            } catch (Exception e) {
            }
            ls_wf = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOGTAG, "onResume ...");
        // When a restart is pending it only shows the notice and finishes, and never binds sockets
        // or starts the loop.
        if(NeedRebootNow) {
            if(!isFinishing()){
                onNeedRestart();
            }
            return;
        }
        int iPermissions;
        iPermissions = checkAndSetPermissions();
        Log.i(LOGTAG, "checkAndSetPermissions: "+iPermissions);
        if(iPermissions != 0) {
            NeedRebootNow = true;
            return;
        }
        // Zeroing the shown frequencies makes the next waterfall packet refresh both labels.
        iDcHzTxFreqCurr=0;
        iDcHzRxFreqCurr=0;
        int iVol;
        iVol = spSettings.getInt("a_volume", 10);
        setVolume(iVol);
        // Stored index 0..7 becomes 1..8 pixels per bin.
        iZoom=spSettings.getInt("index_zoom", 1);
        iZoom++;
        double dCenter = spSettingsExt.getInt("rx_freq_hz", 1000);
        // Hz to bin index: bin = Hz * 2048/11025. Example: 1000 Hz gives 185.76, rounded to 186.
        dCenter = dCenter * 1024*2/(NOMINAL_EQ_RATE);
        iCenterFreq = (int)Math.floor(dCenter + 0.5);

        if(ls_data == null) {
            try {
                ls_data = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress localSocketAddress = new LocalSocketAddress(DATA_SOCKET);
                ls_data.bind(localSocketAddress);
            } catch (IOException e) {
                ls_data = null;
            } catch (Exception e) {
                ls_data = null;
            } catch (Throwable t) {
                ls_data = null;
            }
        }

        if(ls_info == null) {
            try {
                ls_info = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress localSocketAddress = new LocalSocketAddress(RX_INFO_SOCKET);
                ls_info.bind(localSocketAddress);
            } catch (IOException e) {
                ls_info = null;
            } catch (Exception e) {
                ls_info = null;
            } catch (Throwable t) {
                ls_info = null;
            }
        }

        if(ls_wf == null) {
            try {
                ls_wf = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress localSocketAddress = new LocalSocketAddress(RX_WF_SOCKET);
                ls_wf.bind(localSocketAddress);
            } catch (IOException e) {
                ls_wf = null;
            } catch (Exception e) {
                ls_wf = null;
            } catch (Throwable t) {
                ls_wf = null;
            }
        }

        // AskLoopFlag is set before start because run exits at once if it reads false. The UI
        // thread then waits up to 10 × 100 ms for the loop to report itself running.
        if(LoopRunningFlag == false) {
            Log.i(LOGTAG, "Starting new thread ...");

            RxLoop = new RxInputLoop();
            AskLoopFlag=true;
            RxLoop.start();
            for(int iWait=0; iWait<10; iWait++) {
                Log.i(LOGTAG, "Wait LoopRunningFlag firing ...");
                if(LoopRunningFlag == true) break;
                Sleep(100);
            }
        }
        // From API 26 a background-started service must go through startForegroundService.
        if(!GpsService.isRunning) {
            Intent intent = new Intent(getBaseContext(), GpsService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        // Shows the text already received while the screen was away.
        onDataReceived();
    }


    /**
     * Returns a bitmask of missing permissions: 4 record audio, 8 modify audio settings, 256 wake
     * lock, 512 foreground service (checked only on API 28+). If any is missing it requests all
     * five listed, including one it does not check, and returns the nonzero mask.
     */
    private int checkAndSetPermissions() {
        int permissionsState = 0;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsState |=4;
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            permissionsState |=8;
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            permissionsState |= 256;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                permissionsState |= 512;
            }
        }
        if(permissionsState == 0) return 0;
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        android.Manifest.permission.SYSTEM_ALERT_WINDOW, android.Manifest.permission.WAKE_LOCK, android.Manifest.permission.FOREGROUND_SERVICE},
                1106417497);
        return permissionsState;
    }


    /**
     * Counts only subfolders of fOutputDir whose names end in ".MSG"; plain files are ignored. It
     * returns 0 when the folder is unset or cannot be listed. Nothing in this class calls it.
     */
    private int getMsgDirCount() {
        if(fOutputDir == null) return 0;
        File [] flist = fOutputDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (!pathname.isDirectory()) return false;
                if (pathname.getName().endsWith(".MSG")) return true;
                return false;
            }
        });
        if(flist == null) return 0;
        return flist.length;
    }

    /**
     * Polls the three sockets without blocking, using available() before each read, and posts all
     * UI work through myHandler. Between passes it sleeps 10 ms, or 100 ms when nothing arrived.
     */
    class RxInputLoop extends Thread {
        public void run() {
            LoopRunningFlag=true;
            Log.i(LOGTAG,"Thread starting ...");
            int iSleep;
            // bb is shared by the data and info sockets; each packet is fully handled or copied
            // before the next read reuses it.
            byte[] bb = new byte[256];
            byte[] bb1 = new byte[4096];
            while(AskLoopFlag == true) {
                int iRxed1=0;
                int iRxed2=0;
                int iRxed3=0;
                iSleep = 10;
                // The flag is cleared here so a restart request is acted on once; it can be set by
                // checkAppSignature or elsewhere.
                if(GpsService.needReboot == true) {
                    GpsService.needReboot = false;
                    myHandler.post(new Runnable() {
                        public void run() {
                            onNeedRestart();
                        }
                    });
                }
                if(ls_data != null) {
                    iRxed1=0;
                    try {
                        int iAvail = ls_data.getInputStream().available();
                        // Reads are capped at the buffer size, so a longer datagram is cut to 256
                        // bytes.
                        if(iAvail > 256) iAvail = 256;
                        iRxed1 = ls_data.getInputStream().read(bb, 0, iAvail);
                    } catch (Exception e) {
                        iRxed1=0;
                    }
                    // Needs more than 4 bytes so the checks up to bb[4] read received data.
                    // Packets start with 1, 0x5e, then 'T' for TX state or "Xit" for exit.
                    if(iRxed1 > 4 && bb[0] == 1) {
                        if(bb[1] == 0x5e) {
                            if(bb[2] == 'T') {
                                // TxState is copied here, and onTxState reads it later; another
                                // packet arriving before the post runs can overwrite it.
                                for(int i=0; i<iRxed1; i++) TxState[i]=bb[i];
                                myHandler.post(new Runnable() {
                                    public void run() {
                                        onTxState();
                                    }
                                });

                            } else if(bb[2] == 'X' && bb[3] == 'i' && bb[4] == 't') {  /* EXIT */
                                myHandler.post(new Runnable() {
                                    public void run() {
                                        onExitCmd();
                                    }
                                });
                            }
                        }
                    }
                }
                if(ls_info != null) {
                    iRxed2=0;
                    try {
                        int iAvail = ls_info.getInputStream().available();
                        if(iAvail > 256) iAvail = 256;
                        iRxed2 = ls_info.getInputStream().read(bb, 0, iAvail);
                    } catch (Exception e) {
                        iRxed2=0;
                    }
                    if(iRxed2 > 0) {
                        boolean needRepaint = false;
                        // Any 'S' byte anywhere in the datagram triggers a reload of the received
                        // text; other content is ignored.
                        for (int i = 0; i < iRxed2; i++) if (bb[i] == 'S') needRepaint = true;
                        if (needRepaint) {
                            myHandler.post(new Runnable() {
                                public void run() {
                                    onDataReceived();
                                }
                            });
                        }
                    }
                }
                if(ls_wf != null) {
                    iRxed3=0;
                    try {
                        int iAvail = ls_wf.getInputStream().available();
                        if(iAvail > 4090) iAvail = 4090;
                        iRxed3 = ls_wf.getInputStream().read(bb1, 0, iAvail);
                        // Only packets over 1200 bytes with header 2,'W','F' are taken. The copy
                        // length is the available count, capped at 4090, so it fits bFftStruct.
                        if(iAvail > 1200 && bb1[0] == 2 && bb1[1] == 'W' && bb1[2] == 'F') {
                            System.arraycopy(bb1, 0, bFftStruct, 0, iAvail);
                            myHandler.post(new Runnable() {
                                public void run() {
                                    onWfUpdated();
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
                // Backs off to 100 ms only when all three sockets gave nothing; when a socket is
                // null its count stays 0.
                if(iRxed1==0 && iRxed2==0 && iRxed3==0) iSleep=100;
                try {
                    Thread.sleep(iSleep);
                } catch (InterruptedException e) {
                    Log.e(LOGTAG, "sleep exception: ", e);
                    e.printStackTrace();
                }
            }
            Log.i(LOGTAG, "Thread stopping ...");
            LoopRunningFlag=false;
        } /* run end */
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LOGTAG,"onDestroy ...");

        // Same stop sequence as onPause and onStop, so sockets are closed whichever callbacks run.
        AskLoopFlag = false;
        if(LoopRunningFlag == true && RxLoop != null) {
            try {
                RxLoop.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(ls_data != null) {
            try {
                ls_data.close();
            } catch (Exception e) {
            }
            ls_data = null;
        }
        if(ls_info != null) {
            try {
                ls_info.close();
            } catch (Exception e) {
            }
            ls_info = null;
        }
        if(ls_wf != null) {
            try {
                ls_wf.close();
            } catch (Exception e) {
            }
            ls_wf = null;
        }
    }


    /**
     * Deletes only readable regular files directly inside the folder. Subfolders, unreadable files
     * and the folder itself are kept, and a missing or non-folder argument does nothing.
     */
    public static void DeleteFolder(File folder) {

        if(folder == null) return;
        if(!folder.exists()) return;
        if (!folder.isDirectory()) return;

        File [] flist = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) return false;
                if (!pathname.canRead()) return false;
                return true;
            }
        });

        if(flist == null) return;
        for(File f : flist) {
            try {
                deleteFile(f);
            } catch (Exception e) { }
        }
    }

    /**
     * Overloads default to Windows-1251 and a 512-byte limit.
     */
    public static String getTextFromFile(File f) {
        return getTextFromFile(f, "WINDOWS-1251", 512);
    }

    public static String getTextFromFile(File f, String code) {
        return getTextFromFile(f, code, 512);
    }


    /**
     * Returns at most nbytes decoded from a single read, so longer files are cut. It returns ""
     * for a folder, an unreadable file, an open failure or an empty read, and "????????" if the
     * charset is unknown.
     */
    public static String getTextFromFile (File f, String code, int nbytes)
    {
        int iAvail;
        if(f.isDirectory()) return "";
        if(!f.canRead()) return "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
        } catch (Exception e) {}
        if(fis == null) return "";
        byte[] array = new byte[nbytes];
        iAvail = 0;
        try {
            iAvail = fis.read(array);
            fis.close();
        } catch (Exception e) {
            iAvail = 0;
            try { fis.close(); } catch (Exception e2) { }
        }
        if(iAvail < 1) return "";
        String msgText = "????????";
        try {
            msgText = new String(array, 0, iAvail, code);
        } catch (Exception e) {}
        return msgText;
    }

    /**
     * Fills array from the start with one read of at most array.length bytes. Codes: -5 missing,
     * -1 folder, -2 unreadable, -3 open failed, -4 read failed. An empty file also yields -1 from
     * read, so callers treat anything below 1 as failure.
     */
    public static int getDataFromFile(File f, byte[] array)
    {
        int iAvail;
        if(!f.exists()) return -5;
        if(f.isDirectory()) return -1;
        if(!f.canRead()) return -2;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
        } catch (Exception e) { }
        if(fis == null) return -3;
        iAvail = 0;
        try {
            iAvail = fis.read(array);
            fis.close();
        } catch (Exception e) { try { fis.close(); } catch (Exception e2) { } return -4; }
        return iAvail;
    }


    /**
     * Treats v as a 0..15 level. On a device whose music stream has 15 steps it is used as is;
     * otherwise it is scaled, e.g. v 10 with 25 steps gives 250/15 = 16. Setting the volume
     * control stream makes the hardware keys adjust music volume while this screen is in front.
     */
    public void setVolume(int v) {
        int volLevelMax;
        int volLevelNew;
        int rateScale = 15;
        AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC); /* Activity in front */
        volLevelMax = mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG,"Max audio volume: "+volLevelMax);
        if(volLevelMax == 15) volLevelNew = v; else volLevelNew = (v * volLevelMax) / rateScale;
        mgrAudio.setStreamVolume(AudioManager.STREAM_MUSIC, volLevelNew, 0);
        volLevelNew = mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG,"New volume: "+volLevelNew);
    }

    /**
     * Redraws the spectrum from bFftStruct: two curves, the red RX line, the black TX bar, the red
     * squelch line, and black previews while dragging. It then updates the frequency labels. Icon
     * reset and the level lamp happen first, even when the view is not yet laid out.
     */
    public void onWfUpdated() {
        int iDcHzTxFreqNew;
        int iDcHzRxFreqNew;
        int ibx;
        SetVolLamp(bFftStruct[3] & 0xf);
        if(iconPressed == true) {
            if((System.currentTimeMillis() - iconTimer) > 300) {
                iconPressed = false;
                ivTxFreqSet.setImageResource(R.drawable.icon_v);
                ivTxFreqReset.setImageResource(R.drawable.icon_x);
                ivRxFreqReset.setImageResource(R.drawable.icon_x);
                ivAfc.setImageResource(R.drawable.icon_v);
                ivToMax.setImageResource(R.drawable.icon_v);

            }
        }

        iWidth = ivWaterFall.getWidth();
        iHeight = ivWaterFall.getHeight();
        // Before layout the view reports 0×0; drawing is skipped and the next packet tries again.
        if(iWidth < 1 || iHeight < 1) return;

        if(imBitmap == null || iWidth != waterFallWidth || iHeight != waterFallHeight){
            waterFallWidth = iWidth;
            waterFallHeight = iHeight;
            imBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
            xyPoints = new float[iWidth*4+16];
        }
        Canvas canvas = new Canvas(imBitmap);
        Paint paint = new Paint();
        paint.setColor(0xffdddddd);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(6f);


        // First visible bin = centre - width/(2*zoom); the offset is then the pixel x of bin 32.
        // Example: width 400, zoom 2: 186 - 100 = 86, (32-86)*2 = -108, so bin 86 sits at x 0.
        // With width 1200 the offset is 292.
        iFFTBarOffset=(iCenterFreq - iWidth/(2*iZoom));
        iFFTBarOffset = (MIN_CW_FREQ - iFFTBarOffset)*iZoom;
        paint.setColor(0xff008000);

        // With a non-negative offset, drawing starts at bin 32 placed at that pixel; otherwise it
        // starts at x 0 with the first visible bin.
        if(iFFTBarOffset >= 0) {
            float yi, yi1;
            int ixi;
            // Each point after the first is stored twice, so the groups of four floats that
            // drawLines reads chain into one polyline: (p0,p1), (p1,p2) and so on.
            yi = getYval(MIN_CW_FREQ, iHeight, 1268);
            xyPoints[0]=iFFTBarOffset; xyPoints[1]=yi;
            ixi = iFFTBarOffset + iZoom;
            int i = 2;
            for(ibx=33; ibx <= MAX_CW_FREQ; ibx++) {
                yi1 = getYval(ibx, iHeight, 1268);
                xyPoints[i++]=ixi; xyPoints[i++]=yi1;
                xyPoints[i++]=ixi; xyPoints[i++]=yi1;
                ixi += iZoom;
                if(ixi >= iWidth) break;
            }
            // i is 2 plus 4 per point added; dropping the last 2 floats removes the trailing
            // duplicate and leaves a multiple of 4.
            canvas.drawLines(xyPoints, 0, i-2, paint);
            paint.setStrokeWidth(4f);
            paint.setColor(0xff0000ff);
            // Second curve, blue and thinner, taken from offset 68 with the same pixel layout.
            yi = getYval(MIN_CW_FREQ, iHeight, 68);
            xyPoints[0]=iFFTBarOffset; xyPoints[1]=yi;
            ixi = iFFTBarOffset + iZoom;
            i = 2;
            for(ibx=33; ibx <= MAX_CW_FREQ; ibx++) {
                yi1 = getYval(ibx, iHeight, 68);
                xyPoints[i++]=ixi; xyPoints[i++]=yi1;
                xyPoints[i++]=ixi; xyPoints[i++]=yi1;
                ixi += iZoom;
                if(ixi >= iWidth) break;
            }
            canvas.drawLines(xyPoints, 0, i-2, paint);

        } else { /* iFFTBarOffset < 0 */
            float yi, yi1;
            yi = getYval(MIN_CW_FREQ-iFFTBarOffset/iZoom, iHeight, 1268);
            xyPoints[0]=0.0f; xyPoints[1]=yi;
            int i = 2;
            int ixi2;
            // Bins run from one past the first visible bin, and pixels from iZoom upward, until
            // the view edge or bin MAX_CW_FREQ.
            for(ibx = MIN_CW_FREQ-iFFTBarOffset/iZoom+1, ixi2 = iZoom; ixi2 < iWidth; ixi2 += iZoom) {
                yi1 = getYval(ibx, iHeight, 1268);
                xyPoints[i++]=ixi2; xyPoints[i++]=yi1;
                xyPoints[i++]=ixi2; xyPoints[i++]=yi1;
                if(++ibx > MAX_CW_FREQ) break;
            }
            canvas.drawLines(xyPoints, 0, i-2, paint);
            paint.setStrokeWidth(4f);
            paint.setColor(0xff0000ff);
            yi = getYval(MIN_CW_FREQ-iFFTBarOffset/iZoom, iHeight, 68);
            i = 2;
            xyPoints[0]=0.0f; xyPoints[1]=yi;
            for(ibx = MIN_CW_FREQ - iFFTBarOffset/iZoom + 1, ixi2 = iZoom; ixi2 < iWidth; ixi2 += iZoom) {
                yi1 = getYval(ibx, iHeight, 68);
                xyPoints[i++]=ixi2; xyPoints[i++]=yi1;
                xyPoints[i++]=ixi2; xyPoints[i++]=yi1;
                if(++ibx > MAX_CW_FREQ) break;
            }
            canvas.drawLines(xyPoints, 0, i-2, paint);
        }

        // RX and TX come in sixteenths of a bin; tenths of Hz = value*110250/32768. Example: 2976
        // gives 10013 (shown as 1001 Hz), and x = -108 + (2976/16 - 32)*2 = 200.
        int iRx = ((bFftStruct[4+0] & 0xff) + (256*(bFftStruct[4+1] & 0xff)));
        iDcHzRxFreqNew = (int)Math.floor(iRx*10.0f * NOMINAL_EQ_RATE / FINE_SINUS_TABLE_LEN + 0.5f);
        xFreq = ((float)iRx)/SINUS_TABLES_CW_RATIO - MIN_CW_FREQ;
        xFreq = iFFTBarOffset + xFreq*iZoom;

        if(xFreq > 0 && xFreq < iWidth) {
            paint.setStrokeWidth(4f);
            paint.setColor(0xffff0000);
            canvas.drawLine(xFreq, iHeight, xFreq, 0, paint);
        }

        int iTx = ((bFftStruct[4+2] & 0xff) + (256*(bFftStruct[4+3] & 0xff)));
        iDcHzTxFreqNew = (int)Math.floor(iTx*10.0f*NOMINAL_EQ_RATE/FINE_SINUS_TABLE_LEN + 0.5f);
        float xTx = ((float)iTx)/SINUS_TABLES_CW_RATIO - MIN_CW_FREQ;
        xTx = iFFTBarOffset + xTx*iZoom;

        // The TX marker is a 20-pixel black bar over the bottom fifth of the view, drawn only when
        // it lies inside the view.
        if(xTx > 0 && xTx < iWidth) { /* TX filled rectangle */
            paint.setStrokeWidth(20f);
            paint.setColor(0xff000000);
            canvas.drawLine(xTx, iHeight, xTx, iHeight*0.8f, paint);
        }

        int iSquRaw = ((bFftStruct[4+4] & 0xff) + (256*(bFftStruct[4+5] & 0xff)));
        // Raw values from 32000 up mean no squelch line. ySquelch is then placed one pixel below
        // the view, and a drag starts from there.
        if(iSquRaw < 32000) {
            // Same scale as the curves: 30000 maps to the full height, measured down from the top.
            ySquelch = ((float) iSquRaw) * iHeight * (1.0f/30000.0f);
            paint.setStrokeWidth(4f);
            paint.setColor(0xffff0000);
            canvas.drawLine(0, ySquelch, iWidth, ySquelch, paint);
        } else {
            ySquelch = iHeight+1.0f;
        }

        if(bWfNeedRepaintX == true) { /* New RX freq. in progress */
            if(xFreqNew > 0 && xFreqNew < iWidth) {
                paint.setStrokeWidth(4f);
                paint.setColor(0xff000000);
                canvas.drawLine(xFreqNew, iHeight, xFreqNew, 0, paint);
            }
        }
        if(bWfNeedRepaintY == true) { /* New squelch in progress */
            if(ySquelchNew > 0 && ySquelchNew < iHeight) {
                paint.setStrokeWidth(4f);
                paint.setColor(0xff000000);
                canvas.drawLine(0, ySquelchNew, iWidth, ySquelchNew, paint);
            }
        }

        ivWaterFall.setImageBitmap(imBitmap);

        // Labels change only when the value changes; (v+5)/10 rounds tenths to whole Hz.
        if(iDcHzTxFreqCurr != iDcHzTxFreqNew) {
            iDcHzTxFreqCurr = iDcHzTxFreqNew;
            SetTextView(tvTxFreqCurr, String.format((Locale) null, "TX:%1$d", (iDcHzTxFreqCurr + 5)/10));
        }
        if(iDcHzRxFreqCurr != iDcHzRxFreqNew) {
            iDcHzRxFreqCurr = iDcHzRxFreqNew;
            SetTextView(tvRxFreqCurr, String.format((Locale) null, "  RX:%1$d", (iDcHzRxFreqCurr+5)/10));
        }


    }

    /**
     * Reads the little-endian 16-bit word for bin ibx at varOffset + 2*ibx and scales it so 30000
     * fills the height. At bin 558 the highest byte read is 1268 + 1117 = 2385, inside the
     * 4096-byte buffer.
     */
    private float getYval(int ibx, int iHeight, int varOffset) {
        float fy;
        fy = (bFftStruct[varOffset+ibx*2] & 0xff) + 256*(bFftStruct[varOffset+ibx*2+1] & 0xff);
        fy = fy*iHeight*(1.0f/30000.0f);
        return(fy);
    }

    /**
     * A null text from the service leaves the view as is; otherwise the whole text is replaced and
     * the cursor moved to the end so the newest text shows.
     */
    public void onDataReceived() {
        String sZ = GpsService.getRxText();
        if(sZ == null) return;
        etRxWindow.setText(sZ);
        etRxWindow.setSelection(etRxWindow.getText().length());
    }

    /**
     * Shows the restart notice, then stops the service and closes the screen. Both sleeps run on
     * the UI thread and hold it during the wait.
     */
    public void onNeedRestart() {
        Log.i(LOGTAG,"onNeedRestart");
        String sMessage = getString(R.string.do_reboot_for_settings);
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, sMessage, Toast.LENGTH_LONG);
        toast.show();
        Sleep(300);
        doStopService();
        Sleep(100);
        finish();
    }

    public void onExitCmd() {
        doStopService();
        Sleep(100);
        finish();
    }

    private void SetVolLamp(int qual) {
        // Maps the 4-bit level to 0..8 segments. Level 15 (8) uses the green-red drawable, 14 (7)
        // the green-yellow one, both showing 6 with 7 secondary; lower levels show their own
        // count.
        int[] vol_to_lamps = {0,0,0,0,0,1,1,1,1,2,3,4,5,6,7,8};
        int iVol;
        iVol = vol_to_lamps[qual & 0xf];
        if(iVol == soundVol) return;
        soundVol = iVol;
        ProgressBar pbVolume;
        pbVolume = (ProgressBar) findViewById(R.id.pbVolume);
        Resources res=this.getResources();
        // The replacement drawable gets the old one's bounds so it covers the same rectangle.
        Rect r = pbVolume.getProgressDrawable().getBounds();
        if(iVol > 7) {
            pbVolume.setProgressDrawable(res.getDrawable(R.drawable.greenredpb));
            pbVolume.getProgressDrawable().setBounds(r);
            pbVolume.setSecondaryProgress(7);
            pbVolume.setProgress(6);
        } else if(iVol > 6) {
            pbVolume.setProgressDrawable(res.getDrawable(R.drawable.greenyellowpb));
            pbVolume.getProgressDrawable().setBounds(r);
            pbVolume.setSecondaryProgress(7);
            pbVolume.setProgress(6);
        } else {
            pbVolume.setProgressDrawable(res.getDrawable(R.drawable.greenyellowpb));
            pbVolume.getProgressDrawable().setBounds(r);
            pbVolume.setSecondaryProgress(iVol);
            pbVolume.setProgress(iVol);
        }
    }

    public void onTxState() {
        // TX-state bytes 5, 6 and 7 are buffer-full, buffer-empty and overload flags. Overload
        // wins, then full, then empty, else gray. Overload also resets the level lamp to zero.
        int iTxBuffFull = TxState[5];
        int iTxBuffEmpty = TxState[6];
        int iTxOverload = TxState[7];
        String sTxProgress = "????????";

        if(iTxOverload != 0) {
            SetTxLamps(RX_LAMP_BUSY);
            SetVolLamp(0);
        } else if(iTxBuffFull != 0) {
            SetTxLamps(RX_LAMP_RED);
        } else if(iTxBuffEmpty != 0) {
            SetTxLamps(RX_LAMP_YELLOW);
        } else {
            SetTxLamps(RX_LAMP_GRAY);
        }
        try {
            // The progress line is the 64 bytes at offset 12 decoded as Windows-1251; if decoding
            // fails it shows "????????".
            sTxProgress = new String(TxState, 12, 64, "WINDOWS-1251");
        } catch (Exception e) {}
        etTxProgress.setText(sTxProgress);
        etTxProgress.setSelection(sTxProgress.length());
    }

    private void SetTxLamps(int iLampState) {
        int iWidth, iHeight;
        // When the view is not laid out, the state is not recorded, so the next call with the same
        // state tries again.
        if(iLampState == TxLampState) return;
        iWidth=ivTxLamps.getWidth();
        iHeight=ivTxLamps.getHeight();
        if(iWidth < 1 || iHeight < 1) return;
        TxLampState = -1;
        if(iLampState == RX_LAMP_GRAY) { /* gray */
            ivTxLamps.setImageResource(R.drawable.lamp_tgrayq);
        } else { /* red */
            ivTxLamps.setImageResource(R.drawable.lamp_tredq);
        }
        TxLampState = iLampState;
    }


/*  one- or two-digit decimal string to int */
    public static int atoi2(String s) {
        // Only the first two characters are read. Examples: "7" gives 7, "42x" gives 42, "4x"
        // gives 4, and "", "x" or "-1" give 0.
        if(s == null) return 0;
        if(s.length() < 1) return 0;
        int i = s.charAt(0);
        if(i < '0') return 0;
        if(i > '9') return 0;
        i -= '0';
        if(s.length() < 2) return i;
        int k = s.charAt(1);
        if(k < '0') return i;
        if(k > '9') return i;
        k -= '0';
        return i*10+k;
    }

    /**
     * Blocks the calling thread; from UI code this pauses the screen too.
     */
    private void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the view's own queue so it can be called from any thread; a null view is ignored.
     */
    public static void AppendStringToTextView(final TextView atxt, final String atext) {
        if(atxt == null) return;
        atxt.post(new Runnable() {
            public void run()
            {
                atxt.append(atext);
            }
        });
    }

    public static void SetTextView(final TextView atxt, final String atext) {
        if(atxt == null) return;
        atxt.post(new Runnable() {
            public void run()
            {
                atxt.setText(atext);
            }
        });
    }

    private static int sCounter = 0;
    /**
     * An empty message is dropped. With an unknown charset the three '?' bytes are queued instead.
     * A null message throws.
     */
    public static void SaveFileToSend(String sMessage, String sCharset) {
        if(sMessage.length() < 1) return;
        byte[] toBytes = {'?', '?', '?'};
        try {
            toBytes = sMessage.getBytes(sCharset);
        } catch (UnsupportedEncodingException e) {
        }
        SaveFileToSend(toBytes);
    }

    public static int SaveFileToSend(byte[] toBytes) {
        return SaveFileToSend(toBytes, toBytes.length);
    }

    /**
     * Names the file tosend0_<seconds*1000+counter>, with the counter cycling 1..999 (e.g. second
     * 123456, counter 7 gives 123456007). Bytes go to a .tmp file that is renamed to .txt only
     * after a full write and close. Returns 1 if the file cannot be opened and 2 if the write
     * fails (the partial file is deleted), otherwise 0, even if the rename fails.
     */
    public static int SaveFileToSend(byte[] toBytes, int iLen) {
        long l;
        String stmp;
        String sToSend;
        sCounter++;
        if (sCounter > 999) sCounter = 1;
        l = (System.currentTimeMillis()/1000);
        l *= 1000;
        l += sCounter;
        stmp="/tosend0_"+l+".tmp";
        sToSend="/tosend0_"+l+".txt";
        FileOutputStream fos;
        File toFile = new File(fToSendDir, stmp);
        Log.i(LOGTAG,"Output msg file: "+toFile.getPath());
        fos = null;
        try {
            fos = new FileOutputStream(toFile);
        } catch (FileNotFoundException e) {}
        if(fos == null) {
            Log.e(LOGTAG,"msg  file open error! ");
            return 1;
        }
        boolean bBad=true;
        try {
            fos.write(toBytes, 0, iLen);
            fos.flush();
            fos.close();
            Log.i(LOGTAG,"msg  file saved ");
            bBad=false;
        } catch (Exception e) {
            try { fos.close(); } catch (Exception e2) { }
        }
        if(bBad) { /* Bad, delete */
            deleteFile(toFile);
            return 2;
        }
        /* Save OK, rename to txt */
        try {
            boolean bMoveOK;
            bMoveOK=toFile.renameTo(new File(fToSendDir, sToSend));
            Log.i(LOGTAG,"msg file saved and renamed: "+bMoveOK);
        } catch(Exception e) { }
        return 0;
    }


    /**
     * Hashes each signing certificate with SHA-1, encodes it in Base64 without line breaks, logs
     * it and compares it with a fixed string. A signer that falls to the last branch, or any
     * exception, sets GpsService.needReboot, which RxInputLoop turns into onNeedRestart.
     */
    private void checkAppSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);

            for(Signature signature : packageInfo.signatures)
            {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = null;
                md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                final String currentSignature = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                Log.i(LOGTAG, "SIGN: ["+currentSignature+"]");
                if("Z2Rqd2dkZWp3eWR0ZXdkc2Fqc2FqZ2R3b3Bld3BpZQ==".equals(currentSignature)) {
                } else if("Z2Rqd2dkZWp3eWR0ZXdkc2Fqc2FqZ2R3b3Bld3BpZQ==".equals(Base64.encodeToString("gdjwgdejwydtewdsajsajgdwopewpie".getBytes(), Base64.NO_WRAP))) {
                } else {
                    GpsService.needReboot = true;
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Signature exception: " + e.toString());
            GpsService.needReboot = true;
        }
    }


    /**
     * Reads one line into s and returns its length. Leading NUL, CR and LF are skipped; the first
     * terminator after text ends the line and is consumed. An overlong line is cut to max bytes
     * and the rest skipped. EOF before text or while skipping returns -1. Examples: "\r\nAB\r\n"
     * gives 2, "ABCDE\n" with max 3 gives 3, "ABCDE" then EOF with max 3 gives -1. max must be at
     * least 1.
     */
    public static int readString(BufferedInputStream bfs, byte[] s, int max) {
        int ii;
        int icounter=0;
        while(true) {
            try {
                ii = bfs.read();
            } catch (IOException e) {
                ii = -1;
            }
            if(ii < 0x00 || ii > 0xff) return -1;
            if(ii == 0x00) continue;
            if(ii == 0x0d) continue;
            if(ii == 0x0a) continue;
            break;
        }
        s[0] = (byte) (ii & 0xff);
        for(icounter = 1; icounter < max;) {
            ii = -1;
            try {
                ii = bfs.read();
            } catch (IOException e) {
                ii = -1;
            }
            if(ii < 0x00 || ii > 0xff) return icounter;
            if(ii == 0x00) return icounter;
            if(ii == 0x0d) return icounter;
            if(ii == 0x0a) return icounter;
            s[icounter] = (byte)(ii & 0xff);
            icounter++;
        }
        while(true) {
            ii = -1;
            try {
                ii = bfs.read();
            } catch (IOException e) {
                ii = -1;
            }
            if(ii < 0x00 || ii > 0xff) return -1;
            if(ii == 0x00) break;
            if(ii == 0x0d) break;
            if(ii == 0x0a) break;
        }
        return icounter;
    }


    /**
     * Sends the exit command twice, 100 ms apart, then waits up to 50 × 100 ms while the service
     * runs and has no stop flag. If it is still running it sets GpsService.threadStop itself. This
     * blocks the calling thread for up to about 5 s.
     */
    private void doStopService() {
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);
        Sleep(100);
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);
        for(int i=0; i<50; i++) {
            if(false == GpsService.threadStop && true == GpsService.isRunning) {
                Sleep(100);
            } else {
                break;
            }
        }
        if(true == GpsService.isRunning) {
            if(false == GpsService.threadStop) {
                GpsService.threadStop = true;
            }
        }
    }

    /**
     * The last chosen path, kept static so the chooser reopens there for as long as the process
     * lives.
     */
    private static String sendFileName="";

    private void doSendTextFromFile() {
        int iPermissionsStorage;
        iPermissionsStorage=checkAndSetStoragePermissions();
        // Without storage permission it only requests it and returns; the user must choose the
        // action again once permission is granted.
        if(iPermissionsStorage != 0) return;
        FileChooser fileChooser = new FileChooser(this, sendFileName, null).setFileListener(new FileChooser.FileSelectedListener(){
            @Override
            public void fileSelected(final File file) {
                sendFileName = file.getAbsolutePath();
                Log.i(LOGTAG, "File to Send: "+sendFileName);
                try {
                    File toFile = new File(sendFileName);
                    // One read of at most 32 KiB, so longer files are queued cut; empty or
                    // unreadable files queue nothing.
                    byte[] toBytes = new byte[32*1024];
                    int iLen = getDataFromFile(toFile, toBytes);
                    if(iLen < 1) return;
                    SaveFileToSend(toBytes, iLen);
                } catch(Exception e) {
                    Log.e(LOGTAG,"doSendTextFromFile: "+ e.toString());
                }
            }
        });
        fileChooser.showDialog();
    }


    /**
     * Copies one byte at a time through buffered streams into the app's external files folder. The
     * destination path goes into toFileName before the copy. Returns 0, -100 if opening or copying
     * fails (including no external folder), or -200 if closing fails, which replaces -100.
     */
    private int CopyFromAssetToLocal(String sFrom, String sTo, StringBuffer toFileName) {
        int iRv=0;
        InputStream myInput;
        BufferedInputStream bfinp = null;
        BufferedOutputStream bfoutp = null;

        try {
            myInput = getAssets().open(sFrom);
            bfinp = new BufferedInputStream(myInput);
            String sPath = getExternalFilesDir(null).getAbsolutePath() + "/" + sTo;
            Log.i(LOGTAG,  "Help file name: ["+sPath+"]");
            toFileName.setLength(0);
            toFileName.append(sPath);
            FileOutputStream fos = new FileOutputStream(sPath);
            bfoutp = new BufferedOutputStream(fos);
            int ii;
            while(true) {
                ii = bfinp.read();
                if(ii < 0) break;
                bfoutp.write(ii);
            }
            bfoutp.flush();
        } catch(Exception e) {
            iRv = -100;
        }
        try {
            if(bfinp != null) bfinp.close();
            if(bfoutp != null) bfoutp.close();
        } catch (IOException e) {
            iRv = -200;
        }
        return iRv;
    }

    @Override
    public void OnListAlertDialogClick(int vNum, String sVal, File flFileChoosed, String popup_tag, String srcLanguage, String dstLanguage) {
        // A negative index means the popup was cancelled. Values map to the same actions as
        // onOptionsItemSelected, and only the "main_menu_popup" tag is handled.
        if(vNum < 0) return;
        Intent i;
        if(popup_tag.equals("main_menu_popup")) {
            if(sVal.equals("action_settings")) {
                i = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(i);
            } else if(sVal.equals("action_unlock")) {
                i = new Intent(getBaseContext(), RegActivity.class);
                startActivity(i);
            } else if(sVal.equals("action_send_text_file")) {
                doSendTextFromFile();
            } else if(sVal.equals("action_beacon_settings")) {
                i = new Intent(getBaseContext(), BeaconSettingsActivity.class);
                startActivity(i);
            } else if(sVal.equals("action_abort_tx")) {
                NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_ABORT_TX_CMD);
            } else if(sVal.equals("action_send_beacon")) {
                NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_BEACON_NOW_CMD);
            } else if(sVal.equals("action_about")) {
                String s = getString(R.string.url_about);
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                startActivity(i);
            } else if(sVal.equals("action_buy")) {
                String s = getString(R.string.url_buy);
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                startActivity(i);
            } else if(sVal.equals("action_contact_us")) {
                String s = getString(R.string.url_contact);
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                startActivity(i);
            } else if(sVal.equals("action_exit")) {
                doStopService();
                Sleep(100);
                finish();
            } else if(sVal.equals("action_help")) {
                doHelp();
            }
        }

    }

    /**
     * Returns 1 and requests read access to external storage when it is not granted, otherwise 0.
     */
    private int checkAndSetStoragePermissions() {
        int permissionsState = 0;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsState |=1;
        }
        if(permissionsState == 0) return 0;
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1876753474);
        return permissionsState;
    }

}
