/*
 * Wraps one string as a JSON object under the key value and passes it to analytics.AnalyticsFacade
 * under the given event name, so the logged line also gets the A/B test fields.
 */
package common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a single value under an event name, through analytics.AnalyticsFacade.
 */
public final class AnalyticsFacade {

    public static final class Holder {
        public static final AnalyticsFacade INSTANCE = new AnalyticsFacade();
    }

    public final void report(String event, String value) {
        JSONObject params = new JSONObject();
        try {
            params.put("value", value);
        } catch (JSONException ignored) {
        }
        analytics.AnalyticsFacade.AnalyticsHolder.INSTANCE.track(event, params);
    }
}
