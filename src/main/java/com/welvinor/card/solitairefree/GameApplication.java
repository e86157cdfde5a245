package com.welvinor.card.solitairefree;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.welvinor.card.outside.AbtestSdk;

public class GameApplication extends Application {
    /** The store channel this build is published on, sent with every AB-test request. */
    public static final String CHANNEL = "official";
    private static volatile boolean upgradeUser;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // An install that was updated after its first install is an upgrade user; the time of
            // that update is where AbtestSdk counts the upgrade days from.
            upgradeUser = info.lastUpdateTime > info.firstInstallTime;
            if (upgradeUser) {
                SharedPreferences.Editor editor = getSharedPreferences("Solitaire", MODE_PRIVATE).edit();
                editor.putLong("long_abtest_upgrade_time", info.lastUpdateTime);
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AbtestSdk.fetchVideoIdConfig(this, CHANNEL);
        AbtestSdk.fetchVideoChoicesConfig(this, CHANNEL);
        AbtestSdk.fetchBotBannerConfig(this, CHANNEL);
        AbtestSdk.fetchThemeStoreConfig(this, CHANNEL);
        AbtestSdk.fetchWinnableBackdropsConfig(this, CHANNEL);
    }

    public static boolean isUpgradeUser() {
        return upgradeUser;
    }

    /** Runs the runnable on the main thread after delayMillis. */
    public static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
