/*
 * Writes each analytics event as one log line under the IapAnalytics tag, first adding the current
 * A/B test id and groups from the shared AbTestConfig when they are set.
 */
package analytics;

import android.text.TextUtils;
import android.util.Log;

import common.AbTestConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event tracker. No analytics SDK is bundled, so each event is written as one log line.
 */
public final class AnalyticsFacade {
    public static final String TAG = "IapAnalytics";

    public static final class AnalyticsHolder {
        public static final AnalyticsFacade INSTANCE = new AnalyticsFacade();
    }

    /**
     * Adds test_id and test_groups to the caller's own params object in place and leaves empty
     * values out; the logged line is the event name, a space, then the JSON.
     */
    public final void track(String eventName, JSONObject params) {
        AbTestConfig abTestConfig = AbTestConfig.Holder.INSTANCE;
        try {
            if (!TextUtils.isEmpty(abTestConfig.testId)) {
                params.put("test_id", abTestConfig.testId);
            }
            if (!TextUtils.isEmpty(abTestConfig.testGroups)) {
                params.put("test_groups", abTestConfig.testGroups);
            }
        } catch (JSONException ignored) {
        }
        Log.i(TAG, eventName + " " + params);
    }
}
