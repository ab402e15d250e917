/*
 * Turns a JSON array of popup objects into PopupConfig records, one field per key; isBlank is a
 * separate helper for empty strings.
 */
package common;

import floating.FloatConfig.PopupConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a popup list of the float view config. Keys are named as PopupConfig's fields.
 */
public final class PopupListParser {

    /**
     * True for null or a string of whitespace only.
     */
    public static boolean isBlank(String value) {
        // trim() removes spaces and control characters, so "  " and "\n" both count as blank.
        return value == null || value.trim().isEmpty();
    }

    /**
     * One PopupConfig per object; a null array gives an empty list and a missing string reads as "".
     */
    public static List<PopupConfig> parse(JSONArray array) {
        List<PopupConfig> popups = new ArrayList<>();
        if (array == null) {
            return popups;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            // Items that are numbers, strings or nulls are skipped instead of failing the list, so
            // [1, {}] gives one popup.
            if (object == null) {
                continue;
            }
            PopupConfig popup = new PopupConfig();
            // Missing keys read as "" for strings and 0 for numbers, so {} yields a popup of empty
            // strings and zeros; with a durationMillis of 0, PopupDispatcher sets no timed close.
            popup.popupId = object.optString("popupId");
            popup.popupType = object.optInt("popupType");
            popup.triggerMode = object.optInt("triggerMode");
            popup.title = object.optString("title");
            popup.content = object.optString("content");
            popup.actionUrl = object.optString("actionUrl");
            popup.imageUrl = object.optString("imageUrl");
            popup.delayMillis = object.optLong("delayMillis");
            popup.durationMillis = object.optLong("durationMillis");
            popup.displayCount = object.optInt("displayCount");
            popup.extra = object.optString("extra");
            popups.add(popup);
        }
        return popups;
    }
}
