/*
 * Schedules one-shot callbacks on an Android Handler and returns a Timer handle that can cancel
 * them. install posts a wrapper Runnable that calls Timer.execute after the delay; execute and
 * cancel both clear the stored handler and runnable, so a timer fires at most once and cancelling
 * afterwards does nothing more. The @Inject constructor lets a dependency injector supply
 * instances.
 */
package com.fenvevo.merchant.util;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

import javax.inject.Inject;

public class TimerHelper {

    public static class Timer {
        private UUID mId;
        private Handler mHandler;
        private Runnable mRunnable;
        /**
         * The exact Runnable passed to postDelayed; removeCallbacks only removes that same
         * instance.
         */
        private Runnable mPosted;

        private Timer(@NonNull UUID id, @Nullable Handler handler, @Nullable Runnable r) {
            mId = id;
            mHandler = handler;
            mRunnable = r;
        }

        private void clear() {
            mHandler = null;
            mRunnable = null;
        }

        /**
         * Reads mRunnable once before running it; if cancel already cleared it, nothing runs.
         * Clearing afterwards drops the references to the handler and callback.
         */
        private void execute() {
            Runnable r = mRunnable;
            if (r != null) {
                new StringBuilder("Firing timeout with id ").append(mId);
                r.run();
            }
            clear();
        }

        /**
         * Removes the pending post only while the handler is still held; once fired or cancelled,
         * later calls just clear again.
         */
        public void cancel() {
            if (mHandler != null) {
                new StringBuilder("Canceling timeout with id ").append(mId);
                if (mPosted != null) {
                    mHandler.removeCallbacks(mPosted);
                }
            }
            clear();
        }
    }

    @Inject
    public TimerHelper() {
    }

    @NonNull
    public Timer install(long timeoutMilliseconds, @NonNull final Runnable r) {
        return install(timeoutMilliseconds, new Handler(), r);
    }

    @NonNull
    public Timer install(long timeoutMilliseconds, @NonNull Handler h, @NonNull Runnable r) {
        // The random UUID only labels the timer; nothing looks timers up by it.
        final UUID id = UUID.randomUUID();
        final Timer timer = new Timer(id, h, r);
        new StringBuilder("Installing timeout with id ").append(id).append(" to fire in ").append(timeoutMilliseconds).append(" ms");
        timer.mPosted = new Runnable() {
            @Override
            public void run() {
                timer.execute();
            }
        };
        h.postDelayed(timer.mPosted, timeoutMilliseconds);
        return timer;
    }
}
