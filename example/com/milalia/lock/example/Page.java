/*
 * Plays a uni-app page: starts the program from its launcher under Robolectric, then calls module
 * methods through the host by module name, as JavaScript would.
 */
package com.milalia.lock.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import io.dcloud.PandoraEntryActivity;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class Page {
    public final PandoraEntryActivity host;
    private final ActivityController<PandoraEntryActivity> controller;

    private Page(ActivityController<PandoraEntryActivity> controller) {
        this.controller = controller;
        this.host = controller.get();
    }

    /** Starts the program as the launcher icon does, with this intent's action and extras if given. */
    public static Page open(Intent extra) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extra != null) {
            launch.setAction(extra.getAction()).putExtras(extra);
        }
        try {
            Class<? extends Activity> entry = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity launcher = Robolectric.buildActivity(entry, launch).setup().get();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            return new Page(Robolectric.buildActivity(PandoraEntryActivity.class, next).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A tag tapped while the program runs: Android starts the launcher with the tag's intent, and
     * the launcher hands it on to the running host.
     */
    public void tapWhileRunning(Intent tagIntent) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.setAction(tagIntent.getAction()).putExtras(tagIntent);
        try {
            Class<? extends Activity> entry = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity launcher = Robolectric.buildActivity(entry, launch).setup().get();
            deliver(shadowOf(launcher).getNextStartedActivity());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen the host started last, opened as Android would. */
    public Activity openStarted() {
        return openStartedBy(host);
    }

    /** The screen that one activity started last, opened as Android would. */
    public static Activity openStartedBy(Activity starter) {
        Intent next = shadowOf(starter).getNextStartedActivity();
        try {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A screen the host started for a result has finished: Android hands its result back. */
    public void returnResult(Activity screen) {
        returnResult(host, screen);
    }

    /** The screen that one activity started for a result has finished: its result goes back there. */
    public static void returnResult(Activity starter, Activity screen) {
        shadowOf(starter).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Android hands the running host a new intent, such as a tapped NFC tag. */
    public void deliver(Intent intent) {
        controller.newIntent(intent);
    }

    /** Android binds the app's own service when asked: it is created and hands out its binder. */
    public static void hostService(Class<? extends android.app.Service> service) {
        Context app = RuntimeEnvironment.getApplication();
        android.app.Service running = Robolectric.buildService(service).create().get();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, service), running.onBind(new Intent(app, service)));
    }

    /** Lets the phone run (main looper, its clock, worker threads) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 20_000);
    }

    /** As waitFor, giving up after the given real time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** module.method(args...) from the page; a java.util.function.Consumer is a page function. */
    public Object call(String module, String method, Object... args) {
        Object result = host.callModule(module, method, args);
        ShadowLooper.idleMainLooper();
        return result;
    }
}
