/*
 * Runs a face scan as a stage machine that the caller drives by calling process once per frame:
 * start moves from idle to waitingData and sends a health request to wake the server, and
 * collectingData begins once the server counts as awake. In analyzingData, the accumulated samples
 * are posted repeatedly to the server and the parsed ScanResult is stored, until the stage ends
 * and the core returns to idle. Each frame bitmap is cropped to its top 70%, skin pixels are found
 * by SkinDetector, and their mean color becomes a timed Sample. Every server call goes through
 * postRequest, which wraps a Volley request in a CompletableFuture. The stage, samples, sending
 * flag, error and wake timestamps are shared by process, start, stop and the response callbacks.
 */
package vse.core;

import ai.panoptic.wvs.engine.CVHelper;
import ai.panoptic.wvs.engine.SkinDetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * As an Executor it runs each task on the calling thread in execute.
 */
class VseCore implements Scanner, ScanSession, Executor {
    /**
     * One averaged skin color per frame, with timestamp in seconds since scanStartTime; sendData
     * reads only the colors and the timestamp.
     */
    class Sample {
        double r;
        double g;
        double b;
        float timestamp;
        Face face;
        Landmark[] landmarks;

        Sample(double r, double g, double b, float timestamp, Face face, Landmark[] landmarks) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.timestamp = timestamp;
            this.face = face;
            this.landmarks = landmarks;
        }
    }

    /**
     * Per-frame input to process: the bitmap is color-sampled, while face and landmarks are only
     * stored in the Sample.
     */
    public static class FrameInput {
        Face face;
        Landmark[] landmarks;
        Bitmap bitmap;

        public FrameInput(Face face, Landmark[] landmarks, Bitmap bitmap) {
            this.face = face;
            this.landmarks = landmarks;
            this.bitmap = bitmap;
        }
    }

    /**
     * Because this is null, getApiKey yields null until configure sets apiKey, so start fails with
     * noApiKey and postRequest sends no X-Api-Key header.
     */
    private static final String DEFAULT_API_KEY = null;
    private ScanConfig config;
    private String deviceId;
    private ScanStage stage;
    /**
     * Last parsed ScanResult; reset leaves it alone, so it stays visible in the state after the
     * scan returns to idle, and only start clears it.
     */
    private ScanResult result;
    /**
     * Grows over both collectingData and analyzingData, and every send posts the whole list; reset
     * clears it.
     */
    private ArrayList<Sample> samples;
    private Instant stageStartTime;
    /**
     * True while an analysis request is in flight; meanwhile maybeSendData skips sending, and
     * shouldFinishStage keeps analyzingData open past its duration.
     */
    private Boolean sending;

    /**
     * Set by the first addSample of a scan; sample timestamps and isFaceLost are measured from it.
     */
    private Instant scanStartTime;
    private Instant lastSendTime;

    private boolean serverAwake;
    /**
     * Non-null once a wake request has been sent; isServerAwake reports false without it, and
     * goIdle and stop clear it.
     */
    private Instant wakeRequestTime;
    private Instant errorTime;
    private Throwable error;

    /**
     * A fresh UUID per start, sent with every analysis request and nulled by reset.
     */
    private String scanId;

    public BlinkDetector blinkDetector;
    /**
     * Created only when the eyeOpenProbability feature is enabled; when it is null, the no-blink
     * check in analyzingData is skipped.
     */
    public BlinkAnalyzer blinkAnalyzer;
    public FeatureConfig features;

    private SkinDetector skinDetector;

    private Context context;
    /**
     * Created lazily by postRequest on first use.
     */
    private RequestQueue queue;
    /**
     * The server defaults to remoteProd, and deviceId is the platform ANDROID_ID that is sent with
     * each analysis request.
     */
    VseCore(Context context, FeatureConfig features) {
        skinDetector = new SkinDetector(0.15);
        stage = ScanStage.idle;
        result = null;
        samples = new ArrayList<>();
        stageStartTime = null;
        sending = false;

        scanStartTime = null;
        lastSendTime = null;

        serverAwake = false;
        wakeRequestTime = null;
        errorTime = null;
        error = null;

        scanId = null;

        blinkDetector = new BlinkDetector(this);
        blinkAnalyzer = null;

        this.context = context;
        config = new ScanConfig();
        config.serverId = ServerEnvironment.remoteProd;
        deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

        if(features.getFeatures().contains(Feature.eyeOpenProbability)) {
            blinkAnalyzer = new EyeBlinkAnalyzer();
        }
        this.features = features;
    }

    private String getApiKey() {
        if(config.apiKey == null)
            return DEFAULT_API_KEY;
        return config.apiKey;
    }

    /**
     * Resolves with the server's JSON reply, so the caller never handles Volley errors directly.
     * path is appended to the current server's baseUrl. A 404 reissues the same request while
     * trailCount is at most 2, and the result of the retry is passed through. Starting from 0, the
     * counts 0, 1 and 2 each retry, so a fourth 404 (count 3) fails; that makes four attempts at
     * most. A 200 status that fails parsing with a body of exactly true becomes {"result": true}.
     * Every other error completes f exceptionally with the VolleyError.
     */
    private CompletableFuture<JSONObject> postRequest(String path, JSONObject params, Integer trailCount) {
        final CompletableFuture<JSONObject> f = new CompletableFuture<>();

        // One Volley queue serves every request of this core; it is built on the first one.
        if(queue == null)
            queue = Volley.newRequestQueue(context);
        final String url = getServerUrls().baseUrl + path;

        Request<JSONObject> jsonRequest = new JsonObjectRequest(
            Request.Method.POST,
            url,
            params,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject result) {
                    Log.i("VSE Core", "(Server API) Response: " + result.toString());
                    f.complete(result);
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No networkResponse means the request got no HTTP reply at all, such as a
                // timeout; nothing is retried and it falls through to the failure below.
                if(error.networkResponse == null) {
                    Log.i("VSE Core", "(Server API 1) Error: " + error.getLocalizedMessage());
                } else if(error.networkResponse.statusCode == 404 && trailCount <= 2) {
                    postRequest(path, params, trailCount + 1)
                            .thenAccept((result) -> {
                                Log.i("VSE Core", "(Server API) 404 Not found: " + error.getLocalizedMessage());
                                Log.i("VSE Core", "(Server API) Retrying. Trail count: " + trailCount);
                                f.complete(result);
                            })
                            .exceptionally((e) -> {
                                Log.i("VSE Core", "(Server API 2) Error: " + error.getLocalizedMessage());
                                f.completeExceptionally(e);
                                return null;
                            });
                    return;
                } else if(error.networkResponse.statusCode == 500) {
                    Log.i("VSE Core", "(Server API 3) Error 500: " + error.getLocalizedMessage());
                } else if(error.networkResponse.statusCode == 200) {
                    // The body is decoded with the platform default charset; Volley reports a
                    // ParseError when a 200 body is not a JSON object.
                    String str = new String(error.networkResponse.data);
                    if(error instanceof ParseError && "true".equals(str)) {
                        JSONObject result = new JSONObject();
                        try {
                            Log.i("VSE Core", "(Server API) Response: " + str);
                            result.put("result", true);
                            f.complete(result);
                        } catch (JSONException e) {
                            Log.i("VSE Core", "JSON Error: " + e.getLocalizedMessage());
                            f.completeExceptionally(e);
                        }
                        return;
                    } else {
                        Log.i("VSE Core", "(Server API 4) Error: " + error.getLocalizedMessage());
                        Log.i("VSE Core", "(Server API) Response: " + str);
                    }
                } else {
                    Log.i("VSE Core", "(Server API 5) Status Code: " + error.networkResponse.statusCode);
                    Log.i("VSE Core", "(Server API 5) Response: " + error.networkResponse.toString());
                    Log.i("VSE Core", "(Server API 5) Other Error: " + error.getLocalizedMessage());
                    Log.i("VSE Core", "(Server API) Other Error Cause: " + error.getCause());
                }
                // Reached by every branch that did not return above.
                f.completeExceptionally(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headersSys = new HashMap<String, String>();
                headersSys.putAll(super.getHeaders() );
                headersSys.put("Content-Type", "application/json");
                if(VseCore.this.getApiKey() != null)
                    headersSys.put("X-Api-Key", VseCore.this.getApiKey());
                return headersSys;
            }
        };
        // Each request gets a 60 s timeout and one Volley-level retry with backoff 1.0, separate
        // from the 404 retries above.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        queue.add(jsonRequest);
        // Logging only: params.getString throws when there is no scanId, as in the wake request,
        // so those failures are swallowed and the header line is then skipped too.
        try {
            Log.i("VSE Core", "(Server API) Sending request to " + url + " ...");
            Log.i("VSE Core", "(Server API) Request parameter: " + params.toString());
            Log.i("VSE Core", "(Server API) Request scanId: " + params.getString("scanId"));
            // only header names are logged, so the API key stays out of the log
            Log.i("VSE Core", "(Server API) Request headers: " + jsonRequest.getHeaders().keySet().toString());
        } catch(Throwable err) {}
        // Returned before any reply arrives; the listeners above complete it later.
        return f;
    }

    /**
     * An error stays visible in buildState() for errorExpirationTime seconds (3 by default) after
     * it was set, then is cleared on the next process() call.
     */
    private void expireError() {
        if(errorTime == null)
            return;
        Instant now = Instant.now();
        long elapsed = Duration.between(errorTime, now).toMillis();
        // With the 3 s default, an error set 2.5 s ago is kept and one set 3.2 s ago is cleared.
        if(elapsed / 1000.0 < (config.errorExpirationTime != null ? config.errorExpirationTime : 3.0))
            return;
        errorTime = null;
        error = null;
    }

    /**
     * Sends per second; process passes its reciprocal as the minimum gap, so the 1/6 default means
     * one send every 6 s.
     */
    private float getSendingRate() {
        if(config.dataSendingRate != null) {
            return (float)(double)config.dataSendingRate;
        }
        return 1.0f / 6.0f;
    }


    /**
     * Seconds since the last setStage, or 0 if none has been called yet.
     */
    private float getStageElapsed() {
        if(stageStartTime == null) {
            return 0;
        }
        Instant now = Instant.now();
        return Duration.between(stageStartTime, now).toMillis() / 1000.0f;
    }

    /**
     * The face counts as lost when the scan clock has run more than faceLostTimeout (default 1 s)
     * past the last sample's timestamp. For example, a last sample at 4.2 s and a current time of
     * 5.4 s give a gap of 1.2, which is over 1, so the face is lost. Frames with null input add no
     * sample and so widen the gap. With no samples the face is never lost.
     */
    private boolean isFaceLost() {
        if(samples.size() == 0)
            return false;
        double FACE_LOST_TIMEOUT = 1.0;
        if(config.faceLostTimeout != null) {
            FACE_LOST_TIMEOUT = config.faceLostTimeout;
        }

        float elapsed = getScanElapsed();
        float last = samples.get(samples.size() - 1).timestamp;
        return elapsed - last > FACE_LOST_TIMEOUT;
    }

    private float getScanElapsed() {
        if(scanStartTime == null)
            return 0;
        Instant now = Instant.now();
        return Duration.between(scanStartTime, now).toMillis() / 1000.0f;
    }

    /**
     * Posts four parallel arrays, one entry per sample, to the getHealth endpoint, along with the
     * window duration, device, user, scanId and platform. A JSONException while building the body
     * comes back as a failed future instead of being thrown. userInfo must not be null, because
     * toJson is called on it.
     */
    private CompletableFuture<ScanResult> analyzeData(double[] r, double[] g, double[] b, double[] timestamp, UserContext userInfo) {
        String path = getServerUrls().endpoints.get("getHealth");
        JSONObject params = new JSONObject();
        try {
            params.put("r", new JSONArray(r));
            params.put("g", new JSONArray(g));
            params.put("b", new JSONArray(b));
            params.put("timestamp", new JSONArray(timestamp));
            params.put("windowDuration", config.getDataWindowDuration());
            params.put("deviceId", deviceId);
            params.put("userInfo", userInfo.toJson());
            params.put("scanId", scanId);
            params.put("deviceType", "android");
        } catch (JSONException e) {
            CompletableFuture<ScanResult> f = new CompletableFuture<>();
            f.completeExceptionally(e);
            return f;
        }
        // thenCompose turns the reply into a ScanResult, or into a failure when the reply does not
        // parse.
        return postRequest(path, params, 0)
                .thenCompose(VseCore::parseResult);
    }

    /**
     * Each environment maps to the ServerUrls constant of the same name.
     */
    private ServerUrls getServerUrls() {
        switch(config.serverId) {
            case local:
                return ServerUrls.local;
            case remoteDev:
                return ServerUrls.remoteDev;
            case remoteProd:
                return ServerUrls.remoteProd;
            case awsDev:
                return ServerUrls.awsDev;
            case awsProd:
                return ServerUrls.awsProd;
            case awsFirebaseEnterpriseProd:
                return ServerUrls.awsFirebaseEnterpriseProd;
            case awsEnterpriseProd:
                return ServerUrls.awsEnterpriseProd;
        }
        return ServerUrls.remoteProd;
    }

    /**
     * Builds a fresh snapshot on each call, so callers never hold live core fields.
     */
    private ScanState buildState() {
        ScanState state = new ScanState();
        state.stage = stage;
        state.stageRemaining = getStageRemaining();
        state.result = result;
        state.error = error;
        return state;
    }

    /**
     * Runs as a Poller callback and returns without acting until isServerAwake is true; only then
     * is f completed.
     */
    private void awaitAwake(CompletableFuture f, Poller poller) {
        if(!isServerAwake())
            return;
        Poller.check(poller);
        f.complete(null);
    }

    private void onServerAwake(CompletableFuture f, JSONObject retObj) {
        Log.i("VSE Core", "Server Awaken");
        serverAwake = true;
        f.complete(null);
    }

    /**
     * e reaches here wrapped by the dependent stage, so the cause of e is the VolleyError. A
     * ParseError whose cause is a JSONException means the server did answer, just not with a JSON
     * object, so this case still counts as awake. Any other failure stores the error so the scan
     * state shows it, and fails f.
     */
    private Void onWakeError(final CompletableFuture f, final Throwable e) {
        if(e.getCause() instanceof ParseError
                && e.getCause().getCause() instanceof JSONException) {
            Log.i("VSE Core", "Server Awaken");
            serverAwake = true;
            f.complete(null);
            return null;
        }
        serverAwake = false;
        setError(e);
        Log.e("VSE Core", e.getLocalizedMessage());
        f.completeExceptionally(e);
        return null;
    }

    /**
     * Returns a raw CompletionStage so it fits thenCompose; on a parse failure the reply is logged
     * pretty-printed with an indent of 2 before the future fails.
     */
    private static CompletionStage parseResult(JSONObject json) {
        CompletableFuture f = new CompletableFuture();
        try {
            ScanResult result = ScanResult.parse(json);
            f.complete(result);
        } catch (JSONException e) {
            try {
                Log.d("VSE Core", json.toString(2));
            } catch(Exception ex) {}
            f.completeExceptionally(e);
        }
        return f;
    }

    private static Boolean falseValue(Void v) {
        return false;
    }

    private static Boolean trueValue(Void v) {
        return true;
    }

    /**
     * Casts the Object result of anyOf in waitUntilReady back to Boolean.
     */
    private static Boolean unboxBoolean(Object v) {
        return (boolean)v;
    }

    private static double getRed(Sample s) {
        return s.r;
    }

    private static double getGreen(Sample s) {
        return s.g;
    }

    private static double getBlue(Sample s) {
        return s.b;
    }

    private static double getTimestamp(Sample s) {
        return s.timestamp;
    }

    /**
     * A reply that arrives after the scan has left analyzingData, through stop or a stage change,
     * is dropped; sending is cleared either way so the next send can go.
     */
    private void onAnalysisResult(ScanResult res) {
        if(stage == ScanStage.analyzingData) {
            result = res;
        } else {
            Log.i("VSE Core", "(sendData) : Not in analyzingData stage. Ignoring the result.");
            Log.i("VSE Core", "(sendData) : Current stage: " + this.stage);
        }
        sending = false;
    }

    /**
     * Clears sending so later sends are not blocked; the failure only goes to the log, not into
     * the scan state.
     */
    private Void onAnalysisError(Throwable e) {
        sending = false;
        Log.d("VSE Core", "(sendData) : " + e.getLocalizedMessage());
        return null;
    }

    /**
     * A stage ends once its elapsed time exceeds its duration. analyzingData also waits for any
     * request in flight, so that the last reply can still be stored.
     */
    private boolean shouldFinishStage() {
        float elapsed = getStageElapsed();
        if(elapsed <= getStageDuration(stage))
            return false;

        if(stage != ScanStage.analyzingData)
            return true;

        if(sending)
            return false;

        return true;
    }

    private boolean isBlinkMissing() {
        if(blinkAnalyzer == null) return false;
        int count = blinkAnalyzer.blinkCount();
        return count < 1;
    }

    /**
     * The server's timeout minus the collection duration; for example, a timeout of 30 and a
     * collection duration of 5 give 25 s.
     */
    private float getWakeTimeout() {
        return getServerUrls().timeout - getStageDuration(ScanStage.collectingData);
    }

    private float getStageRemaining() {
        return Math.max(getStageDuration(stage) - getStageElapsed(), 0);
    }

    /**
     * Clears per-scan data only; the stage, result and wake state stay, and goIdle and stop clear
     * the wake state themselves.
     */
    private void reset() {
        skinDetector.reset();

        if(blinkAnalyzer != null) {
            blinkAnalyzer.reset();
        }

        samples.clear();

        scanStartTime = null;
        lastSendTime = null;
        sending = false;

        // This also clears any stored error, so callers that report an error must set it after
        // reset.
        setError(null);
        scanId = null;
    }

    /**
     * The first call of a scan sends at once; after that, each send needs minDuration seconds
     * since the last one and no request in flight. For example, with minDuration 6, sends go out
     * at about 0, 6 and 12 s, and a reply still pending at 6 s pushes that send to a later frame.
     * Nothing is sent once the current stage has run its analyzingData duration.
     */
    private void maybeSendData(float minDuration, UserContext userInfo) {
        if(sending) {
            // dropping data
            return;
        }

        // don't send if analysis duration is over
        if(getStageElapsed() >= getStageDuration(ScanStage.analyzingData))
            return;

        if(lastSendTime == null) {
            lastSendTime = Instant.now();
            sendData(userInfo);
            return;
        }

        Instant now = Instant.now();
        long elapsed = Duration.between(lastSendTime, now).toMillis();
        if(elapsed / 1000.0f < minDuration)
            return;
        sendData(userInfo);
    }

    /**
     * Copies the whole sample list into arrays before the async call, so samples added later are
     * not part of this request.
     */
    private void sendData(UserContext userInfo) {
        sending = true;
        analyzeData(
                samples.stream().mapToDouble(VseCore::getRed).toArray(),
                samples.stream().mapToDouble(VseCore::getGreen).toArray(),
                samples.stream().mapToDouble(VseCore::getBlue).toArray(),
                samples.stream().mapToDouble(VseCore::getTimestamp).toArray(),
                userInfo
        ).thenAccept(this::onAnalysisResult)
         .exceptionally(this::onAnalysisError);
        lastSendTime = Instant.now();
    }

    /**
     * A non-null error gets a timestamp for expireError; null clears both fields.
     */
    private void setError(Throwable error) {
        if(error != null) {
            errorTime = Instant.now();
        } else {
            error = null;
            errorTime = null;
        }
        this.error = error;
    }

    /**
     * Every stage change restarts the stage clock used by getStageElapsed and getStageRemaining.
     */
    private void setStage(ScanStage stage) {
        this.stage = stage;
        stageStartTime = Instant.now();
    }

    /**
     * The config can override only the collectingData and analyzingData durations; every other
     * stage uses defaultDuration.
     */
    private float getStageDuration(ScanStage stage) {
        switch(stage) {
            case collectingData:
                if(config.dataCollectionDuration != null) {
                    return (float)(double)config.dataCollectionDuration;
                }
                break;
            case analyzingData:
                if(config.dataSendingDuration != null) {
                    return (float)(double)config.dataSendingDuration;
                }
                break;
        }
        return stage.defaultDuration();
    }

    private void goIdle() {
        Log.i("VSE Core", "Idle");
        setStage(ScanStage.idle);
        reset();
        serverAwake = false;
        wakeRequestTime = null;
    }

    /**
     * r.height is amount times source.rows(), truncated toward zero. With 0.7 and 480 rows that
     * gives 336.
     */
    private Mat cropMat(Mat source, float amount) {
        // The rectangle starts at the top-left corner and keeps every column, so only rows at the
        // bottom are dropped.
        final org.opencv.core.Rect r = new org.opencv.core.Rect();
        r.x = 0;
        r.y = 0;
        r.width = source.cols();
        r.height = (int)(amount * source.rows());
        return source.submat(r);
    }

    /**
     * Reuses a wake that is already under way instead of sending a second health request.
     */
    private CompletableFuture<Void> wakeServerIfNeeded() {
        if(wakeRequestTime != null) {
            return awaitAwakeState();
        }
        else {
            return wakeServer();
        }
    }

    /**
     * f is completed only by awaitAwake, once isServerAwake reports true.
     */
    private CompletableFuture<Void> awaitAwakeState() {
        CompletableFuture<Void> f = new CompletableFuture<>();
        Poller.schedule(0.2f, (p) -> awaitAwake(f, p));
        return f;
    }

    /**
     * Sends a getHealth request that carries only isAlive; onServerAwake or onWakeError then
     * settles f and the serverAwake flag.
     */
    private CompletableFuture<Void> wakeServer() {
        CompletableFuture<Void> f = new CompletableFuture<>();

        serverAwake = false;
        wakeRequestTime = Instant.now();

        Log.i("VSE Core", "Waking up server now...");

        String path = getServerUrls().endpoints.get("getHealth");
        JSONObject params = new JSONObject();
        try {
            params.put("isAlive", true);
        } catch (JSONException e) {
            f.completeExceptionally(e);
            return f;
        }

        postRequest(path, params, 0)
                .thenAccept(ret -> onServerAwake(f, ret))
                .exceptionally(e -> onWakeError(f, e));

        return f;
    }

    /**
     * The first frame of a scan starts the scan clock, and an uncalibrated SkinDetector calibrates
     * on the cropped frame before detecting. The mean color of the detected region becomes the
     * sample, and both Mats are released once it has been read.
     */
    private void addSample(Bitmap capturedFrame, Face face, Landmark[] landmarks) {
        final Mat mat = new Mat();
        Utils.bitmapToMat(capturedFrame, mat);

        final Mat cropped = cropMat(mat, 0.7f);

        if(scanStartTime == null) {
            scanStartTime = Instant.now();
        }

        if(skinDetector.isCalibrated() == false) {
            skinDetector.calibrate(cropped, true, false);
        }

        double[] avg = CVHelper.meanColor(skinDetector.detect(cropped));
        cropped.release();
        mat.release();
        Sample s = new Sample(avg[0], avg[1], avg[2], getScanElapsed(), face, landmarks);
        samples.add(s);
    }

    /**
     * Completes f after duration seconds, converted to milliseconds, on the main looper.
     */
    private CompletableFuture<Void> delay(float duration) {
        final CompletableFuture f = new CompletableFuture();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                f.complete(null);
            }
        }, (long)(duration * 1000));
        return f;
    }

    /**
     * Call once per frame: it first expires old errors, then advances the stage machine and
     * returns a state snapshot. It returns null for any stage other than the four handled here.
     */
    public ScanState process(FrameInput input, DeviceInfo device,
                             UserContext user) {
        expireError();

        switch(this.stage) {
            case idle:
                return buildState();
            case waitingData:
                // The scan waits here until the server counts as awake. The frame that causes the
                // switch is not sampled.
                if(!isServerAwake()) {
                    return buildState();
                }
                Log.i("VSE Core", "Collecting data...");
                setStage(ScanStage.collectingData);
                break;
            case collectingData:
                // The face-lost check runs before this frame's sample is added. goIdle comes
                // before setError because reset inside goIdle clears the error.
                if(isFaceLost()) {
                    Log.e("VSE Core", "Face lost");
                    goIdle();
                    setError(ScanException.faceLost);
                    break;
                }
                if(input != null) {
                    addSample(input.bitmap, input.face, input.landmarks);
                }
                if(shouldFinishStage()) {
                    Log.i("VSE Core", "Analyzing data...");
                    setStage(ScanStage.analyzingData);
                }
                break;
            case analyzingData:
                // The same ordering as the face-lost case: goIdle first, so that noBlink survives
                // reset.
                if((blinkAnalyzer != null) && isBlinkMissing()) {
                    Log.e("VSE Core", "No blink");
                    goIdle();
                    setError(ScanException.noBlink);
                    break;
                }
                if(input != null) {
                    addSample(input.bitmap, input.face, input.landmarks);
                }
                maybeSendData(1.0f / getSendingRate(), user);
                // Ending analyzingData returns the core to idle while keeping the last result.
                if(shouldFinishStage()) {
                    goIdle();
                }
                break;
            default:
                return null;
        }

        return buildState();
    }

    @Override
    public CompletableFuture<Boolean> waitUntilReady() {
        if(isServerAwake()) {
            return CompletableFuture.completedFuture(true);
        }

        return CompletableFuture.anyOf(
                delay(0.5f).thenApply(VseCore::falseValue),
                warmUp().thenApply(VseCore::trueValue)
        ).thenApply(VseCore::unboxBoolean);
    }

    @Override
    public CompletableFuture<Void> warmUp() {
        if(wakeRequestTime == null) wakeServerIfNeeded();
        return awaitAwakeState();
    }

    @Override
    public FrameResult processFrame(Image input,
                                          int frameRotation,
                                          UserContext user) {
        return blinkDetector.processFrame(input, frameRotation, user);
    }

    @Override
    public void configure(ScanConfig newConfig) {
        if(newConfig.serverId != null) {
            config.serverId = newConfig.serverId;
            Log.i("VSE Core", "Configure serverId: " + newConfig.serverId);
        }
        if(newConfig.apiKey != null) {
            config.apiKey = newConfig.apiKey;
            Log.i("VSE Core", "Configure apiKey: ***");
        }
        if(newConfig.dataWindowDuration != null) {
            config.dataWindowDuration = newConfig.dataWindowDuration;
            Log.i("VSE Core", "Configure dataWindowDuration: " + newConfig.dataWindowDuration);
        }
        if(newConfig.dataSendingRate != null) {
            config.dataSendingRate = newConfig.dataSendingRate;
            Log.i("VSE Core", "Configure dataSendingRate: " + newConfig.dataSendingRate);
        }
        if(newConfig.dataCollectionDuration != null) {
            config.dataCollectionDuration = newConfig.dataCollectionDuration;
            Log.i("VSE Core", "Configure dataCollectionDuration: " + newConfig.dataCollectionDuration);
        }
        if(newConfig.dataSendingDuration != null) {
            config.dataSendingDuration = newConfig.dataSendingDuration;
            Log.i("VSE Core", "Configure dataSendingDuration: " + newConfig.dataSendingDuration);
        }
        if(newConfig.errorExpirationTime != null) {
            config.errorExpirationTime = newConfig.errorExpirationTime;
            Log.i("VSE Core", "Configure errorExpirationTime: " + newConfig.errorExpirationTime);
        }
        if(newConfig.faceLostTimeout != null) {
            config.faceLostTimeout = newConfig.faceLostTimeout;
            Log.i("VSE Core", "Configure faceLostTimeout: " + newConfig.faceLostTimeout);
        }
    }

    @Override
    public void execute(Runnable r) {
        r.run();
    }

    /**
     * Returns false before any wake request and true once a reply has arrived. Without a reply, it
     * still returns true after getWakeTimeout seconds, so a scan can proceed without confirmation.
     */
    Boolean isServerAwake() {
        if(wakeRequestTime == null) {
            return false;
        }
        if(serverAwake) {
            return true;
        }
        Instant now = Instant.now();
        double elapsed = Duration.between(wakeRequestTime, now)
                .toMillis() / 1000.0;

        return elapsed > getWakeTimeout();
    }

    @Override
    public CompletableFuture<Void> start() {
        if(this.stage != ScanStage.idle) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(new Exception("already started"));
            return f;
        }

        // The stored error is also shown through buildState() until it expires.
        if(getApiKey() == null) {
            setError(ScanException.noApiKey);
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(error);
            return f;
        }

        result = null;
        reset();
        scanId = UUID.randomUUID().toString();
        Log.i("VSE Core", "Start scanning. ScanId: " + scanId);

        setStage(ScanStage.waitingData);

        wakeServer();

        // Do not wait for awakening of the server.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> stop() {
        if(this.stage == ScanStage.idle) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(new Exception("not started"));
            return f;
        }

        setStage(ScanStage.idle);
        reset();
        serverAwake = false;
        wakeRequestTime = null;

        return CompletableFuture.completedFuture(null);
    }
}
