/*
 * Reads JSON array text into a list of strings and writes a list back, so toJson followed by parse
 * returns the same strings.
 */
package util;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Converts between a list of strings and its JSON array text, as kept in the popup records.
 */
public final class JsonListUtils {

    /**
     * Bad or empty text gives an empty list.
     */
    public static ArrayList<String> parse(String json) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // optString turns other values into text, so [1,"a"] gives "1" and "a".
                list.add(array.optString(i));
            }
        } catch (JSONException e) {
            // Bad text leaves the list empty.
        }
        return list;
    }

    public static String toJson(ArrayList<String> list) {
        return new JSONArray(list).toString();
    }
}
