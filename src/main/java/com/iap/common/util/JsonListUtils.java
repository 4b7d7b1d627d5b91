/*
 * Turns a list of strings into JSON array text and back, so a list can be kept as one string
 * value.
 */
package com.iap.common.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Converts between string lists and their JSON array text.
 */
public final class JsonListUtils {
    private static final String TAG = "JsonListUtils";

    private JsonListUtils() {
    }

    /**
     * Parses a JSON array of strings; returns an empty list when the text is not an array.
     */
    public static ArrayList<String> toList(String json) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // optString turns non-string elements into text, so the text ["a",5] gives the
                // list a, 5.
                list.add(array.optString(i));
            }
        } catch (JSONException e) {
            Log.d(TAG, "toList fail = " + e.getMessage());
        }
        return list;
    }

    /**
     * Returns the list as JSON array text.
     */
    public static String toJson(List<String> list) {
        return new JSONArray(list).toString();
    }
}
