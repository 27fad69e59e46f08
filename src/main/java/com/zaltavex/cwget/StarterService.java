/*
 * Starts GpsService in the background unless its static isRunning flag is already set. On Android
 * 8.0 and later it uses a foreground start, and on older versions a plain start. Each intent is
 * handled on the IntentService worker thread.
 */
package com.zaltavex.cwget;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class StarterService  extends IntentService {

    public final static String LOGTAG="cwgetStarterService";

    static int handleCounter=0;

    public StarterService() {
        super("cwgetStarterService");
        // With redelivery on, the system restarts the service and resends the intent if the
        // process is killed before onHandleIntent returns.
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOGTAG,"onCreate");
        // handleCounter only numbers log lines and restarts from 0 each time the service is
        // created.
        handleCounter=0;
    }

    @Override
    public void onDestroy() {
        Log.i(LOGTAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(LOGTAG,"onHandleIntent: "+(handleCounter++));
        if(GpsService.isRunning) {
            Log.i(LOGTAG,"Gps Service already running");
            return;
        }
        Log.i(LOGTAG,"Gps Service starting...");
        final Intent startIntent=new Intent(getApplicationContext(), GpsService.class);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            getApplicationContext().startForegroundService(startIntent);
        }else
            getApplicationContext().startService(startIntent);

    }

}
