/*
 * Application subclass that runs app-wide startup work and tracks whether any activity is on
 * screen. attachBaseContext passes the app to AppInit before onCreate runs. onCreate stores the
 * application context in a static field, installs a crash handler, logs data summaries, registers
 * itself for activity lifecycle callbacks and then initializes the remaining services in a fixed
 * order. A static started-activity counter is updated from onActivityStarted and
 * onActivityStopped. It drives the background and foreground transitions and the answer from
 * isInForeground.
 */
package ru.talvovan.app_288000040891;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.animation.AuthState;
import common.ConfigLoader;
import common.CrashHandler;
import app.animation.ListenerRegistry;
import app.animation.Logger;

import core.ServiceManager;

import app.build.BuildFlavor;
import app.data.DataUtils;

import app.element.ElementFactory;

import ru.talvovan.app_288000040891.utils.Alarmer;
import ru.talvovan.app_288000040891.utils.CameraUtils;

import startup.AppInit;
import startup.BaseApplication;

public class ApplicationCustom extends BaseApplication implements Application.ActivityLifecycleCallbacks{

    /**
     * Static so any class can reach the application context; it stays null until onCreate assigns
     * it, which is why getCurrentTheme checks for null.
     */
    public static Context context;

    public static Context getContext(){
        return context;
    }

    public static Resources.Theme getCurrentTheme(){
        if(context==null){
            return null;
        }
        return context.getTheme();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super so the base context is already attached, and before onCreate is called.
        AppInit.init(this);
    }

    // number of started activities, used to detect foreground/background transitions
    private static int startedActivityCount=0;


    /**
     * Kept from the last stopped activity so the next start can tell a rotation or other
     * configuration change from a real return to the foreground.
     */
    private boolean changingConfigurations=false;
    @Override
    public void onActivityStopped(Activity activity) {
        if(activity!=null){
            changingConfigurations = activity.isChangingConfigurations();
            // Example: a rotated activity stops with the flag true, so the count drops from 1 to 0
            // without sending the background event; the recreated instance's start then takes it
            // back to 1 with the flag still true and skips the foreground branch.
            if(--startedActivityCount==0 && !changingConfigurations){
                Logger.debug("APPCUST", String.format("app -> to background isActive=%s", ServiceManager.isActive()));
                ListenerRegistry.dispatch("app->bg");
            }
        }
    }

    private boolean pendingForegroundAction=false;

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        if(startedActivityCount==1 && !changingConfigurations){
            Logger.debug("APPCUST", String.format("app -> to foreground isActive=%s", ServiceManager.isActive()));
            if(pendingForegroundAction){
                pendingForegroundAction=false;
                try{
                    // Any exception from the restart is discarded so it cannot escape this
                    // lifecycle callback.
                    ServiceManager.restart();
                }catch (Exception e){}
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {}
    @Override
    public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getContext and getCurrentTheme return it during the setup calls
        // that follow.
        this.context = getApplicationContext();

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        Logger.record("app start");
        Logger.record("ACOnCr", "app started");
        Logger.record("ACOnCr", DataUtils.getSummary() );
        Logger.record("ACOnCr", ElementFactory.getSummary());
        // Without this registration the counter and the transition logic above never run.
        registerActivityLifecycleCallbacks(this);

        CameraUtils.init();

        ServiceManager.init();

        BuildFlavor.init(context);


        BuildFlavor.verify(context);
        BuildFlavor.trackEvent(context, "app_start");

        AuthState.restore();

        ConfigLoader.load(context);

        Alarmer.schedule();
    }

    public static boolean isInForeground(){
        // Example: two activities started and one stopped leaves a count of 1, so this returns
        // true.
        return startedActivityCount>0;
    }

    public static Context getContextOrDefault(Context otherContext) {
        return otherContext!=null?otherContext:getContext();
    }
}
