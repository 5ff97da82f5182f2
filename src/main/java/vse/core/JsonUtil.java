package vse.core;

import org.json.JSONObject;

class JsonUtil {
    /**
     * The fallback when the key is missing or its value is no number.
     */
    static double readDouble(JSONObject json, String key, double fallback) {
        return json.optDouble(key, fallback);
    }
}
