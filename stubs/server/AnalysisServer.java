package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import vse.core.ServerUrls;

/**
 * Stand-in for the vital-sign analysis server, which can't be had here. It listens on
 * ServerUrls.LOCAL_PORT of 127.0.0.1 and refuses (401) a call whose X-Api-Key is not the key it was
 * started with. It answers the wake call with {"isAlive": true}; for an analysis call it takes the
 * last windowDuration seconds of the green signal, resamples it to even steps, removes its linear
 * trend and finds the strongest frequency between 0.7 and 4 Hz: that is the heart rate. The signal
 * quality fields come from the same spectrum.
 */
public class AnalysisServer extends LocalServer {
    private static final double RATE = 30.0;
    private final String apiKey;

    public AnalysisServer(String apiKey) throws IOException {
        super(ServerUrls.LOCAL_PORT, "/getHealth");
        this.apiKey = apiKey;
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
            throw new Refused(401, "wrong API key");
        }
        JSONObject request = new JSONObject(body);
        if (request.optBoolean("isAlive")) {
            return new JSONObject().put("isAlive", true).toString();
        }
        JSONArray times = request.getJSONArray("timestamp");
        JSONArray greens = request.getJSONArray("g");
        int n = times.length();
        double end = n == 0 ? 0 : times.getDouble(n - 1);
        int first = 0;
        while (first < n && times.getDouble(first) < end - request.optDouble("windowDuration", 10)) first++;
        double duration = n == 0 ? 0 : end - times.getDouble(first);
        if (duration < 2) {
            throw new Refused(400, "too few samples");
        }
        int invalid = 0;
        for (int i = first; i < n; ++i) {
            if (greens.getDouble(i) == 0) invalid++;
        }

        double[] signal = new double[(int) (duration * RATE) + 1];
        int j = first;
        for (int k = 0; k < signal.length; ++k) {
            double t = times.getDouble(first) + k / RATE;
            while (j < n - 2 && times.getDouble(j + 1) < t) j++;
            double t0 = times.getDouble(j), t1 = times.getDouble(j + 1);
            double w = t1 > t0 ? (t - t0) / (t1 - t0) : 0;
            signal[k] = greens.getDouble(j) * (1 - w) + greens.getDouble(j + 1) * w;
        }
        detrend(signal);

        double peakFrequency = 0, peakPower = 0, totalPower = 0;
        int bins = 0;
        for (double f = 0.7; f <= 4.0; f += 0.01, bins++) {
            double re = 0, im = 0;
            for (int k = 0; k < signal.length; ++k) {
                re += signal[k] * Math.cos(2 * Math.PI * f * k / RATE);
                im += signal[k] * Math.sin(2 * Math.PI * f * k / RATE);
            }
            double power = re * re + im * im;
            totalPower += power;
            if (power > peakPower) {
                peakPower = power;
                peakFrequency = f;
            }
        }
        double snr = totalPower > 0 ? 10 * Math.log10(peakPower / (totalPower / bins)) : 0;
        JSONObject reply = new JSONObject();
        reply.put("heart_rate", peakFrequency * 60);
        reply.put("snr", snr);
        reply.put("signal_duration", duration);
        reply.put("signal_quality", Math.max(0, Math.min(1, snr / 10)));
        reply.put("invalid_pixel_percentage", 100.0 * invalid / (n - first));
        reply.put("conditions", new JSONArray().put(duration >= 5).put(snr >= 3));
        return reply.toString();
    }

    /**
     * Subtracts the least-squares line through the samples.
     */
    private static void detrend(double[] x) {
        int n = x.length;
        double meanK = (n - 1) / 2.0, meanX = 0;
        for (double v : x) meanX += v / n;
        double cov = 0, var = 0;
        for (int k = 0; k < n; ++k) {
            cov += (k - meanK) * (x[k] - meanX);
            var += (k - meanK) * (k - meanK);
        }
        double slope = var > 0 ? cov / var : 0;
        for (int k = 0; k < n; ++k) x[k] -= meanX + slope * (k - meanK);
    }
}
