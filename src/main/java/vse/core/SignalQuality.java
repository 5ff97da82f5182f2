/*
 * Turns a JSON signal report into a SignalQuality: a boolean array of conditions plus four numeric
 * measures read by snake_case key.
 */
package vse.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalQuality {
    public boolean[] conditions;
    public double invalidPixelPercentage;
    public double signalDuration;
    public double signalQuality;
    public double snr;

    static public SignalQuality parse(JSONObject json) {
        SignalQuality signal = new SignalQuality();
        
        // If the conditions array is missing or any element fails getBoolean, the whole field
        // becomes an empty array, so values already read are dropped.
        try {
            JSONArray conditions = json.getJSONArray("conditions");
            signal.conditions = new boolean[conditions.length()];
            for(int i = 0; i < conditions.length(); ++i) {
                signal.conditions[i] = conditions.getBoolean(i);
            }
        } catch(JSONException err) {
            signal.conditions = new boolean[0];
        }
        // Each measure is read with -1 passed as the default value.
        signal.invalidPixelPercentage = JsonUtil.readDouble(json, "invalid_pixel_percentage", -1);
        signal.signalDuration = JsonUtil.readDouble(json, "signal_duration", -1);
        signal.signalQuality = JsonUtil.readDouble(json, "signal_quality", -1);
        signal.snr = JsonUtil.readDouble(json, "snr", -1);

        return signal;
    }
}
