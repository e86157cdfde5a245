/*
 * Checks what GameApplication's start-up leaves behind: each config stored in the "Solitaire"
 * preferences and each request's query as the server received it. @BeforeClass starts the server
 * and sets both properties before Robolectric creates the application for a test, so the fetches
 * in onCreate already reach it.
 */
package com.welvinor.card.solitairefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.welvinor.card.stubs.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

/** The app's start: Robolectric creates GameApplication against the stand-in server serving stubs/configs. */
@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The folder path is relative to the working directory the tests run in.
        server = new StandInServer(0, new File("stubs/configs"));
        System.setProperty("abtest.server", server.url("/abtest"));
        System.setProperty("statistics.server", server.url("/statistics"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void startFetchesAndStoresAllFiveConfigs() {
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("Solitaire", 0);
        assertEquals("video-a1", prefs.getString("video_id_prefixalpha", null));
        assertEquals("beta,alpha,gamma", prefs.getString("video_choices", null));
        assertEquals(30, prefs.getInt("bot_banner_delay", 0));
        assertEquals("5,7,9", prefs.getString("theme_store_id_1", null));
        assertEquals("3,12,8,-1,-1", prefs.getString("winnable_backgrounds", null));
        // Each of the five sids must carry the fixed app, project and platform ids, country US and
        // channel official; the trailing space after user_type=1 is the empty GET body.
        for (String sid : new String[] {"376", "178", "385", "436", "437"}) {
            assertTrue(sid, server.received().stream().anyMatch(r -> r.contains("sid=" + sid
                    + "&app_id=282&project_id=376&platform_id=6&country=US&channel=official&")
                    && r.endsWith("&user_type=1 ")));
        }
    }

    @Test
    public void upgradedInstallIsSentAsUserTypeTwo() {
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        PackageInfo info = Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // An update one minute ago, ten days after the first install, makes lastUpdateTime later
        // than firstInstallTime, so onCreate takes the upgrade branch.
        info.lastUpdateTime = System.currentTimeMillis() - 60000;
        info.firstInstallTime = info.lastUpdateTime - 10 * 24 * 3600 * 1000L;
        // Clearing drops the requests from the first start-up, so only those of this second
        // onCreate are searched.
        server.received().clear();
        app.onCreate();
        assertEquals(info.lastUpdateTime, app.getSharedPreferences("Solitaire", 0).getLong("long_abtest_upgrade_time", 0));
        // Only the sid 385 request is checked for user_type=2.
        assertTrue(server.received().stream().anyMatch(r -> r.contains("sid=385&") && r.endsWith("&user_type=2 ")));
    }
}
