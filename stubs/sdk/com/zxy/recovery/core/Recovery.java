/*
 * Stand-in for zxy Recovery (not served): init installs an uncaught-exception handler that reports
 * the exception to the callback (stack trace, cause, where it was thrown, the throwable) and then
 * hands it on to the handler that was there before. The restart options are kept.
 */
package com.zxy.recovery.core;

import android.content.Context;

import com.zxy.recovery.callback.RecoveryCallback;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Recovery {
    public enum SilentMode {
        RESTART, RECOVER_ACTIVITY_STACK, RECOVER_TOP_ACTIVITY, RESTART_AND_CLEAR
    }

    private static final Recovery INSTANCE = new Recovery();
    private RecoveryCallback callback;
    private Class<?> mainPage;
    private boolean debug;
    private boolean recoverEnabled;
    private Thread.UncaughtExceptionHandler previous;

    public static Recovery getInstance() {
        return INSTANCE;
    }

    public Recovery debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * The flag is ignored, as are the arguments of recoverStack and silent, and mainPage, debug
     * and recoverEnabled are only stored; zxy Recovery uses such settings to restart the app or
     * restore its activities after a crash, which this stub never does.
     */
    public Recovery recoverInBackground(boolean background) {
        return this;
    }

    public Recovery recoverStack(boolean recoverStack) {
        return this;
    }

    public Recovery mainPage(Class<?> page) {
        this.mainPage = page;
        return this;
    }

    public Recovery recoverEnabled(boolean enabled) {
        this.recoverEnabled = enabled;
        return this;
    }

    public Recovery callback(RecoveryCallback recoveryCallback) {
        this.callback = recoveryCallback;
        return this;
    }

    public Recovery silent(boolean silent, SilentMode mode) {
        return this;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof Handler) {
            return;
        }
        previous = current;
        Thread.setDefaultUncaughtExceptionHandler(new Handler());
    }

    private final class Handler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            if (callback != null) {
                StringWriter stack = new StringWriter();
                throwable.printStackTrace(new PrintWriter(stack));
                callback.stackTrace(stack.toString());
                Throwable root = throwable;
                while (root.getCause() != null) {
                    root = root.getCause();
                }
                callback.cause(String.valueOf(root.getMessage()));
                StackTraceElement top = root.getStackTrace().length > 0 ? root.getStackTrace()[0] : null;
                callback.exception(root.getClass().getName(), top == null ? "" : top.getClassName(),
                        top == null ? "" : top.getMethodName(), top == null ? -1 : top.getLineNumber());
                callback.throwable(throwable);
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
