/*
 * Drives AbtestSdk's five config fetches and its raw request against a loopback StandInServer,
 * which answers each sid with a JSON file the tests write into a temporary folder. The tests then
 * check the "Solitaire" preferences, the log tagged Unity and the server's list of received
 * requests. Assertions follow each fetch at once, so every fetch is expected to be done when it
 * returns. Only the statistics upload, which runs on StatisticsUploader's worker thread, is
 * polled. Delayed retries are driven by advancing Robolectric's main looper clock instead of
 * waiting.
 */
package com.welvinor.card.outside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.cpcphone.abtestcenter.exception.ParamException;
import com.welvinor.card.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * AbtestSdk's fetches and response handling against the stand-in server; a plain Application, so
 * no start-up fetches interfere.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AbtestSdkTest {
    private static StandInServer server;
    private static File folder;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and both properties point AbtestCenterService
        // and StatisticsUploader at this server before any test runs.
        folder = Files.createTempDirectory("abtest").toFile();
        server = new StandInServer(0, folder);
        System.setProperty("abtest.server", server.url("/abtest"));
        System.setProperty("statistics.server", server.url("/statistics"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void respond(int sid, String body) throws Exception {
        // The server answers GET /abtest?sid=N with the file N.json as written, so rewriting a
        // sid's file changes the answer to every later request for it.
        Files.writeString(new File(folder, sid + ".json").toPath(), body);
    }

    private static void serve(int sid, String cfgs) throws Exception {
        // Wraps cfgs in a status 200 answer with filter_id 3 and abtest_id 7, the ids later checks
        // expect to be stored or uploaded.
        respond(sid, "{\"status\":200,\"datas\":{\"infos\":{\"filter_id\":3,\"abtest_id\":7,\"cfgs\":" + cfgs + "}}}");
    }

    private static long requests(int sid) {
        // The trailing & keeps a count for sid 37 from also matching sid 376; the count covers
        // every request since the server started, across all tests in the class.
        return server.received().stream().filter(r -> r.contains("sid=" + sid + "&")).count();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("Solitaire", 0);
    }

    @Test
    public void videoIdsAreStoredPerSourceSkippingConfigsWithoutOne() throws Exception {
        // The middle config has no video_source, so it must leave no key; the others are stored
        // under video_id_prefix plus their source.
        serve(376, "[{\"video_source\":\"a\",\"video_id\":\"v1\"},{\"video_id\":\"v2\"},{\"video_source\":\"b\",\"video_id\":\"v3\"}]");
        AbtestSdk.fetchVideoIdConfig(app(), "ch");
        assertEquals("v1", prefs().getString("video_id_prefixa", null));
        assertEquals("v3", prefs().getString("video_id_prefixb", null));
        assertFalse(prefs().contains("video_id_prefix"));
    }

    @Test
    public void videoChoicesStopAtFirstGapAndAtThreeRequests() throws Exception {
        // sort3 is missing, so the list stops after sort2 and z is never taken.
        serve(178, "[{\"sort1\":\"x\",\"sort2\":\"y\",\"sort4\":\"z\"}]");
        AbtestSdk.fetchVideoChoicesConfig(app(), "ch");
        assertEquals("x,y", prefs().getString("video_choices", null));
        assertEquals(7, prefs().getInt("abtest_id", 0));

        // An empty config list still writes the key, as an empty string.
        serve(178, "[]");
        AbtestSdk.fetchVideoChoicesConfig(app(), "ch");
        assertEquals("", prefs().getString("video_choices", null));

        // An empty channel makes AbtestCenterService.request throw ParamException before anything
        // is sent, so the server still counts two requests for sid 178.
        AbtestSdk.fetchVideoChoicesConfig(app(), "");
        assertEquals(2, requests(178));
        serve(178, "[{\"sort1\":\"q\"}]");
        // The test expects at most three requests for this sid: the fifth call sends none, and the
        // stored list comes from the third answer.
        AbtestSdk.fetchVideoChoicesConfig(app(), "ch");
        AbtestSdk.fetchVideoChoicesConfig(app(), "ch");
        assertEquals(3, requests(178));
        assertEquals("q", prefs().getString("video_choices", null));
    }

    @Test
    public void botBannerDelayIsReadFromPrefsThenCachedAndStored() throws Exception {
        // With nothing fetched yet, the getter is expected to fall back to the stored delay.
        prefs().edit().putInt("bot_banner_delay", 12).commit();
        assertEquals(12, AbtestSdk.getBotBannerConfig(app()));

        serve(385, "[{\"time_split\":30}]");
        AbtestSdk.fetchBotBannerConfig(app(), "ch");
        assertEquals(30, AbtestSdk.getBotBannerConfig(app()));
        assertEquals(30, prefs().getInt("bot_banner_delay", 0));

        // A config without time_split gives -1, in the getter and in the preferences alike.
        serve(385, "[{\"other\":1}]");
        AbtestSdk.fetchBotBannerConfig(app(), "ch");
        assertEquals(-1, AbtestSdk.getBotBannerConfig(app()));
        assertEquals(-1, prefs().getInt("bot_banner_delay", 0));
    }

    @Test
    public void themeStoreIdsAreStoredAndMarkTheStoreChanged() throws Exception {
        // Each config is stored under its theme_store_id as the virtual id, the all id and then
        // the hot or new id, so slot 1 gives 5,7,9 and slot 2 gives 6,8,10.
        serve(436, "[{\"theme_store_id\":1,\"theme_store_virtual_id\":5,\"theme_store_all_id\":7,\"theme_store_hot_id\":9},"
                + "{\"theme_store_id\":2,\"theme_store_virtual_id\":6,\"theme_store_all_id\":8,\"theme_store_new_id\":10}]");
        AbtestSdk.fetchThemeStoreConfig(app(), "ch");
        assertEquals("5,7,9", prefs().getString("theme_store_id_1", null));
        assertEquals("6,8,10", prefs().getString("theme_store_id_2", null));
        assertTrue(prefs().getBoolean("theme_store_changed", false));
    }

    @Test
    public void themeStoreCommitsOnlyChangedCompleteConfigsAndEmptyRemovesSlots() throws Exception {
        serve(436, "[{\"theme_store_id\":1,\"theme_store_virtual_id\":5,\"theme_store_all_id\":7}]");
        AbtestSdk.fetchThemeStoreConfig(app(), "ch");
        // The flag is cleared by hand so the second, identical fetch can show that an unchanged
        // config does not set it.
        prefs().edit().putBoolean("theme_store_changed", false).commit();
        AbtestSdk.fetchThemeStoreConfig(app(), "ch");
        assertFalse(prefs().getBoolean("theme_store_changed", false));

        // Slot 1 gets new ids next to an entry for slot 3 that has no all id; the test expects
        // slot 1 to keep 5,7 and the flag to stay unset.
        serve(436, "[{\"theme_store_id\":1,\"theme_store_virtual_id\":50,\"theme_store_all_id\":70},"
                + "{\"theme_store_id\":3,\"theme_store_virtual_id\":1}]");
        AbtestSdk.fetchThemeStoreConfig(app(), "ch");
        assertEquals("5,7", prefs().getString("theme_store_id_1", null));
        assertFalse(prefs().getBoolean("theme_store_changed", false));

        // An empty list removes the stored slot instead of keeping its last value.
        serve(436, "[]");
        AbtestSdk.fetchThemeStoreConfig(app(), "ch");
        assertFalse(prefs().contains("theme_store_id_1"));
    }

    @Test
    public void winnableBackdropsAreStoredAndSentToUnity() throws Exception {
        // Five order slots, with -1 for each order the config lacks: order1 3 and order3 8 give
        // 3,-1,8,-1,-1.
        serve(437, "[{\"order1\":3,\"order3\":8}]");
        AbtestSdk.fetchWinnableBackdropsConfig(app(), "ch");
        assertEquals("3,-1,8,-1,-1", prefs().getString("winnable_backgrounds", null));
        // UnityPlayer.UnitySendMessage logs gameObject.method(message) under the tag Unity, so
        // this reads the message sent to the game.
        assertEquals("ThemeStore.RequestRefreshAll(3,-1,8,-1,-1)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertEquals("3,-1,8,-1,-1", AbtestSdk.getWinnableBackdrops(app()));
    }

    @Test
    public void winnableBackdropsTellUnityOnlyOnChangeAndEmptyRemoves() throws Exception {
        serve(437, "[{\"order2\":4}]");
        AbtestSdk.fetchWinnableBackdropsConfig(app(), "ch");
        // The second fetch gets the same answer, so Unity must get no second message.
        AbtestSdk.fetchWinnableBackdropsConfig(app(), "ch");
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
        assertEquals("-1,4,-1,-1,-1", AbtestSdk.getWinnableBackdrops(app()));

        serve(437, "[]");
        // An empty list removes the preference, after which the getter gives null.
        AbtestSdk.fetchWinnableBackdropsConfig(app(), "ch");
        assertFalse(prefs().contains("winnable_backgrounds"));
        assertNull(AbtestSdk.getWinnableBackdrops(app()));
    }

    @Test
    public void abtestIdIsUploadedToStatistics() throws Exception {
        serve(376, "[{\"video_source\":\"a\",\"video_id\":\"v1\"}]");
        AbtestSdk.fetchVideoIdConfig(app(), "ch");
        // The upload runs on another thread, so this polls up to 50 times 100 ms, five seconds in
        // all; the line is method, path and form body as the server records them.
        for (int i = 0; i < 50 && !server.received().contains("POST /statistics abtest_id=7&upgrade_user=false"); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.received().contains("POST /statistics abtest_id=7&upgrade_user=false"));
    }

    /** Records what reaches the callback. */
    private static class Recorder extends AbtestSdk.AbtestCallback {
        /**
         * Each callback appends one entry, so the list shows which handlers ran and in what order.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onConfigReceived(JSONArray cfgs, int filterId, int abtestId) {
            calls.add(cfgs + " " + filterId + " " + abtestId);
        }

        @Override
        protected void onJsonError(JSONException ex) {
            calls.add("json error");
        }

        @Override
        protected void onParamError(ParamException ex) {
            calls.add("param error");
        }
    }

    @Test
    public void status200GivesConfigsWithIdsDefaultingToZero() throws Exception {
        // The answer has no filter_id or abtest_id, so both are expected as 0.
        respond(900, "{\"status\":200,\"datas\":{\"infos\":{\"cfgs\":[{\"k\":1}]}}}");
        Recorder recorder = new Recorder();
        AbtestSdk.requestAbtestConfig(app(), 900, "ch", recorder);
        assertEquals(List.of("[{\"k\":1}] 0 0"), recorder.calls);
    }

    @Test
    public void otherStatusesEndOrRetryAndErrorsReachTheirHandlers() throws Exception {
        Recorder recorder = new Recorder();
        // Status 400 ends the request: after 70 s of main-looper time there is still one request
        // and no callback entry.
        respond(901, "{\"status\":400}");
        AbtestSdk.requestAbtestConfig(app(), 901, "ch", recorder);
        ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
        assertEquals(1, requests(901));

        // Status 500 schedules a retry; the answer becomes a 200 before that retry, which gives
        // the recorder's first entry, [] 3 7.
        respond(902, "{\"status\":500}");
        AbtestSdk.requestAbtestConfig(app(), 902, "ch", recorder);
        respond(902, "{\"status\":200,\"datas\":{\"infos\":{\"filter_id\":3,\"abtest_id\":7,\"cfgs\":[]}}}");
        // idleMainLooper runs only what is due on Robolectric's clock, so at 69 s the retry is
        // still pending and one more second sends it.
        ShadowLooper.idleMainLooper(69, TimeUnit.SECONDS);
        assertEquals(1, requests(902));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, requests(902));

        // A cut-off body reaches onJsonError; the empty channel then fails before any request, so
        // sid 903 is requested only once.
        respond(903, "{\"status\":");
        AbtestSdk.requestAbtestConfig(app(), 903, "ch", recorder);
        AbtestSdk.requestAbtestConfig(app(), 903, "", recorder);
        assertEquals(List.of("[] 3 7", "json error", "param error"), recorder.calls);
        assertEquals(1, requests(903));
    }

    @Test
    public void upgradeDaysAreAtLeastOneThenWholeDaysWithUserTypeOne() throws Exception {
        long day = 24 * 60 * 60 * 1000L;
        // One hour ago, under a day, is expected to be sent as 1.
        prefs().edit().putLong("long_abtest_upgrade_time", System.currentTimeMillis() - day / 24).commit();
        AbtestSdk.requestAbtestConfig(app(), 904, "ch", new Recorder());
        // Two and a half days ago is expected to be sent as 2, so part days are dropped.
        prefs().edit().putLong("long_abtest_upgrade_time", System.currentTimeMillis() - day * 5 / 2).commit();
        AbtestSdk.requestAbtestConfig(app(), 904, "ch", new Recorder());
        List<String> sent = server.received().stream().filter(r -> r.contains("sid=904&")).toList();
        assertTrue(sent.get(0), sent.get(0).contains("&upgrade_days=1&"));
        // The recorded line ends in a space because a GET has an empty body, so user_type must be
        // the last query value.
        assertTrue(sent.get(1), sent.get(1).contains("&upgrade_days=2&") && sent.get(1).endsWith("&user_type=1 "));
    }
}
