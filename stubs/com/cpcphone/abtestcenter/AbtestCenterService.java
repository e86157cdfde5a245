/*
 * Stand-in for the AB-test center's client SDK, which no registry serves. request() sends all
 * the builder's values as one HTTP GET, on the caller's thread, to the AB-test server named by
 * the system property "abtest.server" (by default the stand-in server of
 * com.welvinor.card.stubs.StandInServer on this machine) and hands the answer's body on.
 */
package com.cpcphone.abtestcenter;

import android.content.Context;
import android.text.TextUtils;

import com.cpcphone.abtestcenter.exception.ParamException;
import com.cs.utils.net.request.THttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AbtestCenterService {
    private final Builder builder;

    private AbtestCenterService(Builder builder) {
        this.builder = builder;
    }

    public void request(ResultCallback callback) throws ParamException {
        if (builder.serviceIds == null || builder.serviceIds.length == 0 || TextUtils.isEmpty(builder.channel)) {
            throw new ParamException("service ids and channel are required");
        }
        StringBuilder sids = new StringBuilder();
        for (int sid : builder.serviceIds) {
            sids.append(sids.length() > 0 ? "," : "").append(sid);
        }
        String url = System.getProperty("abtest.server", "http://localhost:8376/abtest")
                + "?sid=" + sids + "&app_id=" + builder.appId + "&project_id=" + builder.projectId
                + "&platform_id=" + builder.platformId + "&country=" + encode(builder.country)
                + "&channel=" + encode(builder.channel) + "&entrance=" + builder.entrance
                + "&upgrade_days=" + builder.upgradeDays + "&android_id=" + encode(builder.androidId)
                + "&user_type=" + builder.userType;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                callback.onRequestFailure(new THttpRequest(), connection.getResponseMessage(), status);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                callback.onResponse(new String(in.readAllBytes(), "UTF-8"));
            }
        } catch (IOException e) {
            callback.onRequestError(new THttpRequest(), -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Each request closes its own connection, so nothing is left to free. */
    public void release() {
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface ResultCallback {
        void onRequestError(THttpRequest request, int reason);

        void onRequestFailure(THttpRequest request, String message, int status);

        void onResponse(String response);
    }

    public static class Builder {
        public enum Entrance {MAIN_PACKAGE}

        private int[] serviceIds;
        private int appId;
        private int projectId;
        private int platformId;
        private String country;
        private String channel;
        private Entrance entrance;
        private int upgradeDays;
        private String androidId;
        private int userType;

        public Builder serviceIds(int[] serviceIds) {
            this.serviceIds = serviceIds;
            return this;
        }

        public Builder appId(int appId) {
            this.appId = appId;
            return this;
        }

        public Builder projectId(int projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder platformId(int platformId) {
            this.platformId = platformId;
            return this;
        }

        public Builder country(String country) {
            this.country = country;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder entrance(Entrance entrance) {
            this.entrance = entrance;
            return this;
        }

        public Builder upgradeDays(int upgradeDays) {
            this.upgradeDays = upgradeDays;
            return this;
        }

        public Builder androidId(String androidId) {
            this.androidId = androidId;
            return this;
        }

        public Builder userType(int userType) {
            this.userType = userType;
            return this;
        }

        public AbtestCenterService build(Context context) {
            return new AbtestCenterService(this);
        }
    }
}
