/*
 * Fetches A/B test configurations from AbtestCenterService for several features and stores the
 * results in the "Solitaire" shared preferences, with some values also cached in static fields.
 * Each fetch method calls requestAbtestConfig with its own sort id and an anonymous
 * AbtestCallback. requestAbtestConfig builds device and upgrade parameters, builds a service,
 * attaches it to the callback and sends the request. AbtestCallback parses the response envelope
 * and hands the cfgs array plus filter and abtest ids to onConfigReceived, then releases the
 * service unless it schedules a retry. The two @Keep getters return the cached fields, loading
 * them from preferences on first use.
 */
package com.welvinor.card.outside;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.cpcphone.abtestcenter.AbtestCenterService;
import com.cpcphone.abtestcenter.exception.ParamException;
import com.cs.utils.net.request.THttpRequest;
import com.welvinor.card.data.GamePrefs;
import com.welvinor.card.solitairefree.GameApplication;
import com.welvinor.card.statistics.StatisticsUploader;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AbtestSdk {
    public static final String TAG = AbtestSdk.class.getSimpleName();
    /**
     * appId and projectId are read by buildService each time a service is built, so changing them
     * only affects requests made afterwards.
     */
    public static int appId = 282;
    public static int projectId = 376;
    private static String adLayoutKey = "ad_layout";
    private static String sortKeyPrefix = "sort";
    private static String timeSplitKey = "time_split";
    /**
     * -2 means not yet loaded from preferences and -1 means no configured delay; volatile so a
     * value written by the config callback is visible to getBotBannerConfig on another thread.
     */
    private static volatile int botBannerDelay = -2;
    private static String videoSourceKey = "video_source";
    private static String videoIdKey = "video_id";
    private static String themeStoreIdKey = "theme_store_id";
    private static String themeStoreVirtualIdKey = "theme_store_virtual_id";
    private static String themeStoreAllIdKey = "theme_store_all_id";
    private static String themeStoreHotIdKey = "theme_store_hot_id";
    private static String themeStoreNewIdKey = "theme_store_new_id";
    /**
     * null means not yet loaded; an empty string means no configuration, which
     * getWinnableBackdrops reports as null.
     */
    private static volatile String winnableBackdrops;
    /**
     * Counts requests started by fetchVideoChoicesConfig in this process; nothing in this class
     * resets it.
     */
    private static int videoChoicesRequestCount = 0;


    /**
     * Each entry carrying video_source is stored under "video_id_prefix" plus that source, mapped
     * to its video_id; e.g. {video_source:"2", video_id:"abc"} is stored under "video_id_prefix2".
     * Entries without a source are skipped, and an empty result leaves earlier stored ids
     * untouched.
     */
    public static void fetchVideoIdConfig(final Context context, String channel) {
        requestAbtestConfig(context, 376, channel, new AbtestCallback() {
            @Override
            protected void onConfigReceived(JSONArray cfgs, int filterId, int abtestId) throws JSONException {
                Log.i("reward_video", "cfgs = " + cfgs);
                SharedPreferences prefs = context.getSharedPreferences("Solitaire", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                if (cfgs.length() <= 0) {
                    Log.d("reward_video", "getVideoIdConfig: 未能取到视频ID配置");
                } else {
                    // The abtest id is reported, flagged by whether the user is an upgrade user,
                    // before anything is stored.
                    if(GameApplication.isUpgradeUser()){
                        StatisticsUploader.getInstance(context).uploadAbtestId(true,abtestId);
                    }  else {
                        StatisticsUploader.getInstance(context).uploadAbtestId(false,abtestId);
                    }
                    for (int i = 0; i < cfgs.length(); ++i) {
                        JSONObject videoConfig = (JSONObject) cfgs.opt(i);
                        if (videoConfig != null && videoConfig.has(videoSourceKey)) {
                            String videoSource = videoConfig.optString(videoSourceKey);
                            String videoId = videoConfig.optString(videoIdKey);
                            editor.putString("video_id_prefix" + videoSource, videoId);
                            Log.d("reward_video", "onGetABConfig: GameDataDef.SP_KEY_VIDEO_ID_PREFIX + videoSource = " + "video_id_prefix" + videoSource);
                            Log.d("reward_video", "getVideoIdConfig: 取得视频ID配置， VIDEO_SOURCE = " + videoSource + "， VIDEO_ID = " + videoId);
                        }
                    }
                    // A single commit after the loop writes all sources together, synchronously.
                    editor.commit();
                }
            }
        });
    }

    public static void fetchVideoChoicesConfig(final Context context, String channel) {
        // Lets at most three requests through per process: the count is checked before it is
        // incremented, so only the values 0, 1 and 2 pass. An empty channel returns without using
        // up an attempt.
        if (videoChoicesRequestCount > 2 || TextUtils.isEmpty(channel)) return;
        ++videoChoicesRequestCount;
        requestAbtestConfig(context, 178, channel, new AbtestCallback() {
            @Override
            protected void onConfigReceived(JSONArray cfgs, int filterId, int abtestId) throws JSONException {
                Log.i("reward_video", "cfgs = " + cfgs);
                SharedPreferences prefs = context.getSharedPreferences("Solitaire", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                if (cfgs.length() <= 0) {
                    // An empty result stores an empty choice list rather than removing the key,
                    // and leaves abtest_id as it was.
                    editor.putString("video_choices", "");
                    editor.commit();
                } else {
                    //统计abtestid逻辑
                        StatisticsUploader.getInstance(context).uploadAbtestId(GameApplication.isUpgradeUser(),abtestId);
                    // Only the first config entry is used.
                    JSONObject cfg = (JSONObject) cfgs.opt(0);
                    StringBuffer buffer = new StringBuffer();
                    // Collects sort1, sort2, ... in order and stops at the first missing key, so
                    // {sort1:"a", sort2:"b", sort4:"d"} yields "a,b" and sort4 is never reached.
                    for (int i = 0; ; ++i) {
                        String key = sortKeyPrefix + (i + 1);
                        if (cfg.has(key)) {
                            if (buffer.length() > 0) {
                                buffer.append(',');
                            }
                            buffer.append(cfg.optString(key));
                        } else {
                            break;
                        }
                    }
                    String choices = buffer.toString();
                    editor.putString("video_choices", choices);
                    // The abtest id is stored only in this handler, next to the choices.
                    editor.putInt("abtest_id",abtestId);
                    editor.commit();
                }
            }
        });
    }

    public static void fetchBotBannerConfig(final Context context, String channel) {
        requestAbtestConfig(context, 385, channel, new AbtestCallback() {
            @Override
            protected void onConfigReceived(JSONArray cfgs, int filterId, int abtestId) throws JSONException {
                Log.i(TAG, "filterid = " + filterId + " abtestid = " + abtestId + "botbanner cfgs = " + cfgs);
                // -1 is used when the result is empty or the first entry lacks time_split, the
                // same value an unset preference yields.
                int delay = -1;
                if (cfgs.length() > 0) {
                    JSONObject cfg = (JSONObject) cfgs.opt(0);
                    if (cfg.has(timeSplitKey)) {
                        delay = cfg.getInt(timeSplitKey);
                    }
                }
                // The cache is updated before preferences, so getBotBannerConfig returns the new
                // value at once.
                botBannerDelay = delay;
                SharedPreferences prefs = context.getSharedPreferences("Solitaire", Context.MODE_PRIVATE);
                // Writes only when the value changed; apply saves asynchronously, unlike the
                // commit calls in the other handlers.
                if (delay != prefs.getInt("bot_banner_delay", -1)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("bot_banner_delay", delay);
                    editor.apply();
                }
            }
        });
    }

    @Keep
    public static int getBotBannerConfig(Context context) {
        // -2 is only the initial field value, so preferences are read until the first load or
        // fetch replaces it with a stored or fetched value.
        if (botBannerDelay == -2) {
            SharedPreferences prefs = context.getSharedPreferences("Solitaire", Context.MODE_PRIVATE);
            botBannerDelay = prefs.getInt("bot_banner_delay", -1);
        }
        return botBannerDelay;
    }

    public static void fetchThemeStoreConfig(final Context context, String channel) {
        requestAbtestConfig(context, 436, channel, new AbtestCallback() {
            @Override
            protected void onConfigReceived(JSONArray cfgs, int filterId, int abtestId) throws JSONException {
                Log.i("[GameCallbackStore]", "cfgs = " + cfgs);
                SharedPreferences prefs = context.getSharedPreferences("Solitaire", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // An empty result clears the keys for store ids 1 to 4 only; keys for any other
                // store id remain.
                if (cfgs.length() <= 0) {
                    editor.remove("theme_store_id_1");
                    editor.remove("theme_store_id_2");
                    editor.remove("theme_store_id_3");
                    editor.remove("theme_store_id_4");
                    editor.commit();
                } else {
                    boolean needRefresh = false;
                    if(GameApplication.isUpgradeUser()){
                        StatisticsUploader.getInstance(context).uploadAbtestId(true,abtestId);
                    }  else {
                        StatisticsUploader.getInstance(context).uploadAbtestId(false,abtestId);
                    }
                    // Each entry with theme_store_id yields one key, "theme_store_id_" plus that
                    // id.
                    for (int index = 0; index < cfgs.length(); ++index) {
                        JSONObject cfg = (JSONObject) cfgs.opt(index);
                        if (cfg != null && cfg.has(themeStoreIdKey)) {
                            int storeId = cfg.getInt(themeStoreIdKey);
                            StringBuffer buffer = new StringBuffer();
                            // Value format is virtual,all followed by optional hot and new; e.g.
                            // virtual 10, all 11 and new 13 with no hot gives "10,11,13". getInt
                            // throws JSONException if virtual or all is missing or not numeric,
                            // which ends the handler before commit and reaches onJsonError.
                            buffer.append(cfg.getInt(themeStoreVirtualIdKey));
                            buffer.append("," + cfg.getInt(themeStoreAllIdKey));
                            if (cfg.has(themeStoreHotIdKey)) {
                                buffer.append("," + cfg.getInt(themeStoreHotIdKey));
                            }
                            if (cfg.has(themeStoreNewIdKey)) {
                                buffer.append("," + cfg.getInt(themeStoreNewIdKey));
                            }
                            String key = "theme_store_id_" + storeId;
                            // Only changed values are written, and only they request a refresh.
                            if (!prefs.getString(key, "").equals(buffer.toString())) {
                                editor.putString(key, buffer.toString());
                                needRefresh = true;
                            }
                        }
                    }
                    // Commits before calling GamePrefs, so the new ids are stored before the
                    // change is marked.
                    if (needRefresh) {
                        editor.commit();
                        GamePrefs.markThemeStoreChanged(prefs, true);
                    }
                }
            }
        });
    }

    public static void fetchWinnableBackdropsConfig(final Context context, String channel) {
        requestAbtestConfig(context, 437, channel, new AbtestCallback() {
            @Override
            protected void onConfigReceived(JSONArray cfgs, int filterId, int abtestId) throws JSONException {
                Log.i("[GameCallbackStore]", "filterid = " + filterId + " abtestid = " + abtestId + "backgrounds cfgs = " + cfgs);
                SharedPreferences prefs = context.getSharedPreferences("Solitaire", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                if (cfgs.length() > 0) {
                    JSONObject cfg = (JSONObject) cfgs.opt(0);
                    StringBuffer buffer = new StringBuffer();
                    // Always builds five slots from order1 to order5, using -1 for a missing one;
                    // e.g. order1=4 and order3=9 gives "4,-1,9,-1,-1".
                    for (int i = 1; i <= 5; ++i) {
                        int id = -1;
                        String key = "order" + i;
                        if (cfg.has(key)) {
                            id = cfg.getInt(key);
                        }
                        if (i > 1) {
                            buffer.append(',');
                        }
                        buffer.append(id);
                    }
                    // The cache is updated and Unity's ThemeStore object asked to refresh only
                    // when the list differs from the stored one.
                    if (!prefs.getString("winnable_backgrounds", "").equals(buffer.toString())) {
                        editor.putString("winnable_backgrounds", buffer.toString());
                        editor.commit();
                        winnableBackdrops = buffer.toString();
                        UnityPlayer.UnitySendMessage("ThemeStore", "RequestRefreshAll", buffer.toString());
                    }
                } else {
                    // The empty string cached here makes getWinnableBackdrops return null without
                    // reading preferences again.
                    editor.remove("winnable_backgrounds");
                    editor.commit();
                    winnableBackdrops = "";
                }
            }
        });
    }

    @Keep
    public static String getWinnableBackdrops(Context context) {
        // Loaded from preferences once; fetchWinnableBackdropsConfig keeps this cached field up to
        // date afterwards.
        if (winnableBackdrops == null) {
            SharedPreferences prefs = context.getSharedPreferences("Solitaire", Context.MODE_PRIVATE);
            winnableBackdrops = prefs.getString("winnable_backgrounds", "");
        }
        // Empty means no configuration and is returned to callers as null.
        return winnableBackdrops.isEmpty()? null : winnableBackdrops;
    }

    /**
     * Network errors and request failures only release the service. Only a response with an
     * unexpected status triggers a retry.
     */
    public static abstract class AbtestCallback implements AbtestCenterService.ResultCallback {
        /**
         * Set by requestAbtestConfig before the request is sent, so the error, failure and
         * response handlers can release or reuse it.
         */
        private AbtestCenterService service;

        @Override
        public void onRequestError(THttpRequest tHttpRequest, int i) {
            releaseService();
        }

        @Override
        public void onRequestFailure(THttpRequest tHttpRequest, String s, int i) {
            releaseService();
        }

        @Override
        public void onResponse(String response) {
            // The service is released once the response is handled, except when it is kept for a
            // retry.
            if (TextUtils.isEmpty(response)) {
                releaseService();
                return;
            }
            JSONTokener jsonParser = new JSONTokener(response);
            try {
                JSONObject obj = (JSONObject) jsonParser.nextValue();
                Integer status = (Integer) obj.opt("status");
                switch (status) {
                    case 200:
                        // A 200 response carries cfgs under datas.infos; filter_id and abtest_id
                        // fall back to 0 when absent.
                        JSONObject datas = (JSONObject) obj.opt("datas");
                        JSONObject infos = (JSONObject) datas.opt("infos");
                        JSONArray cfgs = (JSONArray) infos.opt("cfgs");
                        Object filterIdObj = infos.opt("filter_id");
                        int filterId = (filterIdObj == null) ? 0 : (Integer) filterIdObj;
                        Object abtestIdObj = infos.opt("abtest_id");
                        int abtestId = (abtestIdObj == null) ? 0 : (Integer) abtestIdObj;
                        // A JSONException thrown by the subclass handler is caught below too, so
                        // its parse errors also reach onJsonError.
                        onConfigReceived(cfgs, filterId, abtestId);
                        break;
                    // 400 is final: no retry, and the service is released after the switch.
                    case 400:
                        break;
                    default:
                        // any other status: request again later
                        if (service != null) {
                            retryRequest(service);
                            // Returning here skips releaseService so the same service can send the
                            // retried request.
                            return;
                        }
                        break;
                }
            } catch (JSONException ex) {
                onJsonError(ex);
                ex.printStackTrace();
            }
            // Reached for 200, 400, other statuses without a service, and JSON errors.
            releaseService();
        }

        private void releaseService() {
            if (service != null) {
                service.release();
            }
        }

        private void setService(AbtestCenterService service) {
            this.service = service;
        }

        private void retryRequest(final AbtestCenterService service) {
            // Posts through GameApplication to run after 70 seconds and sends again with this same
            // callback, so the new response passes through onResponse and may schedule yet another
            // retry; the shown code sets no retry limit.
            GameApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        service.request(AbtestCallback.this);
                    } catch (ParamException e) {
                        e.printStackTrace();
                    }
                }
            }, 70000);

        }

        /**
         * Empty hooks; none of the handlers in this class override them, so such errors are only
         * printed.
         */
        protected void onJsonError(JSONException ex) {
        }

        protected void onParamError(ParamException ex) {
        }

        /**
         * Called only for status 200 after the envelope is parsed; implementations may throw
         * JSONException, which onResponse sends to onJsonError.
         */
        protected abstract void onConfigReceived(JSONArray cfgs, int filterId, int abtestId) throws JSONException;
    }

    /**
     * Holds the per-user values that buildAbtestParams computes and buildService copies into the
     * builder.
     */
    private static class AbtestParams {
        String androidId;
        int upgradeDays;
        int userType;

        public AbtestParams(String androidId, int upgradeDays, int userType) {
            this.androidId = androidId;
            this.upgradeDays = upgradeDays;
            this.userType = userType;
        }

        public String getAndroidId() {
            return androidId;
        }

        public int getUpgradeDays() {
            return upgradeDays;
        }

        public int getUserType() {
            return userType;
        }
    }

    /**
     * Builds fresh parameters and a new service on every call. The service has to be attached to
     * the callback before request, because the callback releases or retries it when a result
     * arrives. A ParamException from request is passed to onParamError.
     */
    public static void requestAbtestConfig(Context context, int sortId, String channel, AbtestCallback callback) {
        Log.d(TAG, "getAbTestConfig is called : sid = " + sortId + " channel is " + channel);
        AbtestParams params = buildAbtestParams(context);
        AbtestCenterService service = buildService(context, new int[] {sortId}, channel, params);
        callback.setService(service);
        try {
            service.request(callback);
        } catch (ParamException ex) {
            callback.onParamError(ex);
            ex.printStackTrace();
        }
    }

    private static AbtestCenterService buildService(Context context, int[] sortIds, String channel,
                                                   AbtestParams params) {
        // Platform id 6 and country "US" are fixed; the builder is given the application context.
        return new AbtestCenterService.Builder()
                .serviceIds(sortIds).appId(appId).projectId(projectId)
                .platformId(6).country("US")
                .channel(channel).entrance(AbtestCenterService.Builder.Entrance.MAIN_PACKAGE)
                .upgradeDays(params.getUpgradeDays()).androidId(params.getAndroidId()).userType(params.getUserType())
                .build(context.getApplicationContext());
    }

    // Days since the last upgrade (at least 1); past one day the user counts as type 1
    private static AbtestParams buildAbtestParams(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Solitaire", Context.MODE_PRIVATE);
        // A missing upgrade time defaults to 0, so the elapsed time is then measured from the
        // epoch and is over one day.
        long abtestUpgradeTime = sp.getLong("long_abtest_upgrade_time", 0);
        long nowtime = System.currentTimeMillis();
        long timeSinceUpgrade = nowtime - abtestUpgradeTime;
        int  upgradeDays = sp.getInt("int_abtest_upgrade_time", 0);
        int userType = GameApplication.isUpgradeUser() ? 2 : 1;
        // Worked example: 60 hours since the stored time is 2.5 days, floored to 2, with userType
        // forced to 1. Within 24 hours the previously stored day count is kept and userType stays
        // 2 for an upgrade user, 1 otherwise.
        if (timeSinceUpgrade > 24 * 60 * 60 * 1000) {
            upgradeDays = (int)Math.floor(timeSinceUpgrade / (24 * 60 * 60 * 1000f));
            userType = 1;
        }
        // Applied after both branches, so a stored 0 is sent as 1.
        upgradeDays = Math.max(1, upgradeDays);
        SharedPreferences.Editor editor = sp.edit();
        // The day count is saved on every request and becomes the fallback for the next call made
        // within 24 hours.
        editor.putInt("int_abtest_upgrade_time", upgradeDays);
        editor.commit();
        // ANDROID_ID is read on every call and passed to the service as is.
        String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        return new AbtestParams(android_id, upgradeDays, userType);
    }

}
