package vse.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanResult {
    public double heartRate;
    public SignalQuality signalQuality;

    /**
     * The analysis reply: heart_rate, which must be there, and the signal quality fields beside
     * it.
     */
    static public ScanResult parse(JSONObject json) throws JSONException {
        ScanResult result = new ScanResult();
        result.heartRate = json.getDouble("heart_rate");
        result.signalQuality = SignalQuality.parse(json);
        return result;
    }
}
