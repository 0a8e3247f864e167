package com.bravezo.siphone.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the process alive for the SIP core; SipPhoneCtrl waits for getInstance() before it
 * initialises the core.
 */
public class SipCoreService extends Service {
    private static SipCoreService _instance = null;

    public static SipCoreService getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        _instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
