/*
 * Runs a callback on the main looper once per interval until check() sets the ended flag and
 * removes any pending post. The first run comes one interval after schedule(). run() tests that
 * flag both before and after the callback, so a callback may call check() on its own poller to
 * stop it.
 */
package vse.core;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Calls its callback every interval on the main looper until check() ends it.
 */
class Poller implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long intervalMillis;
    private final Consumer<Poller> callback;
    private boolean ended = false;

    private Poller(float seconds, Consumer<Poller> callback) {
        // Fractions of a millisecond are cut off, so 0.0015 s gives 1 ms.
        this.intervalMillis = (long)(seconds * 1000);
        this.callback = callback;
    }

    static Poller schedule(float seconds, Consumer<Poller> callback) {
        Poller poller = new Poller(seconds, callback);
        poller.handler.postDelayed(poller, poller.intervalMillis);
        return poller;
    }

    static void check(Poller poller) {
        poller.ended = true;
        poller.handler.removeCallbacks(poller);
    }

    @Override
    public void run() {
        if(ended)
            return;
        callback.accept(this);
        if(!ended)
            handler.postDelayed(this, intervalMillis);
    }
}
