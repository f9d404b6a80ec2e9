/*
 * Turns a Bundle of Intent extras into a JSONObject, recursing into nested bundles, collections
 * and arrays. bundleToJson walks the keys and toJsonValue converts each value, calling
 * bundleToJson again for a nested Bundle.
 */
package app.util;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * JSON helpers for the push notification data, which travels between the notification service
 * and the open screens as Intent extras.
 */
public class JsonUtils {

    /**
     * The reverse of FirebaseNotificationService.jsonToBundle: one key per extra. Strings,
     * numbers and booleans keep their type, arrays and lists (such as the double[] and String[]
     * that jsonToBundle makes) become JSON arrays, a nested Bundle becomes an object and
     * anything else is stored as its toString(). A null extra is stored as JSON null. A null
     * bundle gives an empty object.
     */
    public static JSONObject bundleToJson(Bundle extras) {
        JSONObject json = new JSONObject();
        if (extras == null) return json;

        // Each key is converted and put on its own, so a failure drops only that key and the rest
        // are still stored.
        for (String key : extras.keySet()) {
            try {
                json.put(key, toJsonValue(extras.get(key)));
            } catch (JSONException e) {
                // Only a NaN or infinite double is refused; the key is left out.
                Log.e("JsonUtils", "Extra not stored: " + key);
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Bundle) return bundleToJson((Bundle) value);
        // Each element is converted in turn, so a list of bundles becomes an array of objects.
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            // Reflection reads primitive arrays such as double[] as well as object arrays; a cast
            // to Object[] would fail on primitives.
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++) {
                array.put(toJsonValue(java.lang.reflect.Array.get(value, i)));
            }
            return array;
        }
        // Returned as is, so JSONObject.put gives the value its JSON type.
        if (value instanceof String || value instanceof Boolean || value instanceof Number) return value;
        if (value instanceof Character) return value.toString();
        return value.toString();
    }
}
