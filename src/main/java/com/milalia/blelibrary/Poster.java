/*
 * Delivers observer events on the thread each method asks for: POSTING on the thread that raised
 * the event, MAIN on the main looper, BACKGROUND on the library's worker thread when raised on
 * the main thread, else on the raising thread.
 */
package com.milalia.blelibrary;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Poster {
    /** The thread an observer method runs on. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface RunOn {
        ThreadMode value();
    }

    /** The event name an observer method answers to, when it is not the method's own name. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Tag {
        String value();
    }

    public enum ThreadMode {
        POSTING, MAIN, BACKGROUND
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "blelibrary-poster");
        thread.setDaemon(true);
        return thread;
    });

    void post(ThreadMode mode, Runnable runnable) {
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        if (mode == ThreadMode.MAIN && !onMain) {
            mainHandler.post(runnable);
        } else if (mode == ThreadMode.BACKGROUND && onMain) {
            background.execute(runnable);
        } else {
            runnable.run();
        }
    }

    void shutdown() {
        background.shutdown();
    }
}
