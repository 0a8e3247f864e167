/*
 * Runs repeating callbacks on the main looper, keyed by int id. The SparseArray maps each id to
 * its live Runnable, and setTimer, killTimer and every tick lock the same monitor.
 */
package com.bravezo.siphone.core;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Repeating timers on the main looper, one per id. Setting an id again replaces its timer.
 */
public class SipCoreTimer {
    public interface ITimer {
        void onTimer(int timerID);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final SparseArray<Runnable> _timers = new SparseArray<Runnable>();

    public synchronized void setTimer(final int id, final int ms, final ITimer timer) {
        killTimer(id);
        Runnable r = new Runnable() {
            public void run() {
                synchronized (SipCoreTimer.this) {
                    // A tick whose Runnable was replaced or removed stops here, so a run already
                    // queued neither fires nor reposts after killTimer or a new setTimer for that
                    // id.
                    if (_timers.get(id) != this)
                        return;
                    _handler.postDelayed(this, ms);
                }
                timer.onTimer(id);
            }
        };
        _timers.put(id, r);
        _handler.postDelayed(r, ms);
    }

    public synchronized void killTimer(int id) {
        Runnable r = _timers.get(id);
        if (r != null) {
            _handler.removeCallbacks(r);
            _timers.remove(id);
        }
    }
}
