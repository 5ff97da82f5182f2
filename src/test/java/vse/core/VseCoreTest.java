/*
 * Drives the vse.core scan pipeline under Robolectric against local HTTP servers: stage order and
 * timing, config merging, the face-lost and blink rules, API-key errors, warm-up retries, result
 * parsing and frame rotation. A test that starts a server stores it in the server field, and the
 * @After method stops it. config() builds a ScanConfig for the local environment. input() wraps a
 * synthetic face frame with a fixed face box. runWhile() keeps feeding frames until the stage
 * changes.
 */
package vse.core;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;

import ai.panoptic.wvs.camera.VitalSignCamera;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpExchange;

import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AnalysisServer;
import server.LocalServer;
import support.Frames;
import support.MainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VseCoreTest {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * One user context, age 30, passed to every process call.
     */
    final UserContext user = new UserContext(Collections.singletonMap("age", 30));
    LocalServer server;

    @After
    public void stopServer() {
        // server stays null in the test that starts none.
        if (server != null) server.stop();
    }

    /**
     * Null durations or a null key are passed through as null. configMergesAndStagesKeepTheirTimes
     * shows that a null field leaves the previously configured value in place.
     */
    static ScanConfig config(String apiKey, Double collection, Double sending) {
        ScanConfig config = new ScanConfig();
        config.serverId = ServerEnvironment.local;
        config.apiKey = apiKey;
        config.dataCollectionDuration = collection;
        config.dataSendingDuration = sending;
        return config;
    }

    VseCore.FrameInput input(double t) {
        Bitmap bitmap = Frames.face(t, true);
        // Frames.face draws its face as an ellipse centred at (80, 50) with radii 30 and 38, so
        // this box spans it exactly: x from 50 to 110, y from 12 to 88. Both eye openness values
        // are 1.
        return new VseCore.FrameInput(new Face(new Rect(50, 12, 110, 88), null, null, 1, 1), new Landmark[0], bitmap);
    }

    /**
     * Processes a frame every 50 ms until the stage is no longer the given one.
     */
    ScanState runWhile(VseCore core, ScanStage stage, boolean withFace) throws InterruptedException {
        // Each pass waits 50 ms while pumping the looper. It then processes a frame whose time is
        // the seconds elapsed, so the pulse keeps advancing. When withFace is false, a null input
        // is processed instead. After 40 s it returns the last state even if the stage is
        // unchanged, and the callers assert the stage.
        ScanState state;
        long start = System.nanoTime();
        do {
            MainLooper.runUntil(() -> false, 0.05);
            state = core.process(withFace ? input((System.nanoTime() - start) / 1e9) : null, new DeviceInfo(), user);
        } while (state.stage == stage && System.nanoTime() - start < 40e9);
        return state;
    }

    /**
     * Uses a collection of 3 s, sending for 4 s at rate 2.0, and no features. Frames arrive at
     * about 15 per second. The loop ends once the stage returns to idle after analyzingData was
     * seen, or after 30 s. The frames pulse at 1.2 Hz, which is 72 beats per minute, hence 72 ± 6.
     */
    @Test
    public void scanOfCameraFramesFindsTheHeartRate() throws Exception {
        server = new AnalysisServer("key");
        long volleyThreads = volleyThreads();
        Scanner scanner = Scanner.create(context, new FeatureConfig(EnumSet.noneOf(Feature.class)));
        ScanConfig config = config("key", 3.0, 4.0);
        config.dataSendingRate = 2.0;
        scanner.configure(config);
        scanner.start().get();
        long start = System.nanoTime();
        FrameResult frame;
        boolean analyzed = false;
        do {
            double t = (System.nanoTime() - start) / 1e9;
            frame = scanner.processFrame(new VitalSignCamera.YuvImage(Frames.face(t, true)), 0, user);
            analyzed |= frame.state.stage == ScanStage.analyzingData;
            // Waits until t + 1/15 s has elapsed, with a cap of 1 s.
            MainLooper.runUntil(() -> (System.nanoTime() - start) / 1e9 >= t + 1 / 15.0, 1);
        } while (!(analyzed && frame.state.stage == ScanStage.idle) && System.nanoTime() - start < 30e9);
        assertNotNull(frame.face);
        assertEquals(ScanStage.idle, frame.state.stage);
        assertEquals(72, frame.state.result.heartRate, 6);
        assertTrue(frame.state.result.signalQuality.snr > 0);
        // Allows at most 4 Volley NetworkDispatcher threads beyond those alive before the scan.
        assertTrue(volleyThreads() - volleyThreads <= 4);
    }

    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /**
     * The second configure passes a null key, yet start succeeds, so the earlier key and
     * collection time are kept. Collecting starts with about 1.0 s remaining (±0.1) and lasts 1.0
     * ± 0.4 s. Once the scan is idle, stop completes exceptionally.
     */
    @Test
    public void configMergesAndStagesKeepTheirTimes() throws Exception {
        server = new AnalysisServer("key");
        VseCore core = new VseCore(context, new FeatureConfig(EnumSet.noneOf(Feature.class)));
        core.configure(config("key", 1.0, null));
        core.configure(config(null, null, 1.0));
        core.start().get();
        assertEquals(ScanStage.waitingData, core.process(input(0), new DeviceInfo(), user).stage);
        ScanState collecting = runWhile(core, ScanStage.waitingData, true);
        assertEquals(ScanStage.collectingData, collecting.stage);
        assertEquals(1.0, collecting.stageRemaining, 0.1);
        long start = System.nanoTime();
        assertEquals(ScanStage.analyzingData, runWhile(core, ScanStage.collectingData, true).stage);
        assertEquals(1.0, (System.nanoTime() - start) / 1e9, 0.4);
        assertEquals(ScanStage.idle, runWhile(core, ScanStage.analyzingData, true).stage);
        assertTrue(core.stop().isCompletedExceptionally());
    }

    /**
     * With faceLostTimeout at 0.3 s, the frames without a face during collection end the scan in
     * idle, with the shared ScanException.faceLost instance as the error.
     */
    @Test
    public void faceLostPastItsTimeoutEndsTheScan() throws Exception {
        server = new AnalysisServer("key");
        VseCore core = new VseCore(context, new FeatureConfig(EnumSet.noneOf(Feature.class)));
        ScanConfig config = config("key", 5.0, null);
        config.faceLostTimeout = 0.3;
        core.configure(config);
        core.start().get();
        runWhile(core, ScanStage.waitingData, true);
        core.process(input(0), new DeviceInfo(), user);
        ScanState state = runWhile(core, ScanStage.collectingData, false);
        assertEquals(ScanStage.idle, state.stage);
        assertSame(ScanException.faceLost, state.error);
    }

    /**
     * The input frames keep both eyes' openness at 1. In the first scan nothing is fed to
     * blinkAnalyzer, and the scan ends idle with noBlink instead of analyzing.
     */
    @Test
    public void blinkFeatureNeedsABlinkBeforeAnalysis() throws Exception {
        server = new AnalysisServer("key");
        VseCore core = new VseCore(context, new FeatureConfig(EnumSet.of(Feature.eyeOpenProbability)));
        core.configure(config("key", 0.3, 1.0));
        core.start().get();
        runWhile(core, ScanStage.waitingData, true);
        runWhile(core, ScanStage.collectingData, true);
        ScanState state = core.process(input(0), new DeviceInfo(), user);
        assertEquals(ScanStage.idle, state.stage);
        assertSame(ScanException.noBlink, state.error);

        // A new start is accepted once the scan is idle. Feeding open, closed, open before
        // collection lets the scan reach analyzingData.
        core.start().get();
        runWhile(core, ScanStage.waitingData, true);
        for (float p : new float[]{0.9f, 0.1f, 0.9f}) core.blinkAnalyzer.addEyeOpenProbability(p);
        runWhile(core, ScanStage.collectingData, true);
        assertEquals(ScanStage.analyzingData, core.process(input(0), new DeviceInfo(), user).stage);
    }

    /**
     * Without a key, start fails with ScanException.noApiKey as the cause. process still reports
     * that error after 2 s but no longer after 3.2 s in total, so the error's lifetime falls
     * between those two waits.
     */
    @Test
    public void noApiKeyRefusesTheStartAndItsErrorExpires() throws Exception {
        VseCore core = new VseCore(context, new FeatureConfig(EnumSet.noneOf(Feature.class)));
        CompletableFuture<Void> started = core.start();
        ExecutionException refused = assertThrows(ExecutionException.class, started::get);
        assertSame(ScanException.noApiKey, refused.getCause());
        assertSame(ScanException.noApiKey, core.process(null, new DeviceInfo(), user).error);
        MainLooper.runUntil(() -> false, 2.0);
        assertSame(ScanException.noApiKey, core.process(null, new DeviceInfo(), user).error);
        MainLooper.runUntil(() -> false, 1.2);
        assertNull(core.process(null, new DeviceInfo(), user).error);
    }

    @Test
    public void warmUpRetriesA404ThreeTimes() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The first three health checks are refused with 404 and the fourth answers alive, so
        // warmUp succeeds only after 4 calls: one attempt and three retries.
        server = new LocalServer(ServerUrls.LOCAL_PORT, "/getHealth") {
            @Override
            protected String answer(HttpExchange exchange, String body) throws Exception {
                if (calls.incrementAndGet() <= 3) throw new Refused(404, "not found");
                return "{\"isAlive\":true}";
            }
        };
        VseCore core = new VseCore(context, new FeatureConfig(EnumSet.noneOf(Feature.class)));
        core.configure(config("key", null, null));
        CompletableFuture<Void> warm = core.warmUp();
        MainLooper.runUntil(warm::isDone, 20);
        warm.get();
        assertEquals(4, calls.get());
        assertTrue(core.waitUntilReady().get());

        // Starting the counter at -10 means each later call (-9 through -6) is still at most 3, so
        // every one gets a 404. Reaching -6 when the error appears means start made 4 attempts.
        // The stage stays waitingData despite the error.
        calls.set(-10);
        core.start().get();
        MainLooper.runUntil(() -> core.process(null, new DeviceInfo(), user).error != null, 20);
        assertEquals(-6, calls.get());
        assertEquals(ScanStage.waitingData, core.process(null, new DeviceInfo(), user).stage);
    }

    /**
     * The test expects 2 blinks from this sequence. After reset, a closed reading followed by an
     * open one counts none.
     */
    @Test
    public void eyeBlinkAnalyzerCountsOpenClosedOpenRuns() {
        EyeBlinkAnalyzer analyzer = new EyeBlinkAnalyzer();
        for (float p : new float[]{0.2f, 0.9f, 0.8f, 0.1f, 0.3f, 0.7f, 0.4f, 0.6f, 0.1f}) analyzer.addEyeOpenProbability(p);
        assertEquals(2, analyzer.blinkCount());
        analyzer.reset();
        analyzer.addEyeOpenProbability(0.1f);
        analyzer.addEyeOpenProbability(0.9f);
        assertEquals(0, analyzer.blinkCount());
    }

    /**
     * A missing heart_rate throws JSONException. An snr given as the string "2.5" is read as 2.5.
     * A non-numeric signal_quality gives -1. With no conditions, the array is empty. Ids 0 to 6
     * map to ServerEnvironment values in declaration order, and 7 throws.
     */
    @Test
    public void parsingRules() throws Exception {
        assertThrows(JSONException.class, () -> ScanResult.parse(new JSONObject("{\"snr\": 3}")));
        ScanResult result = ScanResult.parse(new JSONObject("{\"heart_rate\": 70, \"snr\": \"2.5\", \"signal_quality\": \"bad\"}"));
        assertEquals(70, result.heartRate, 0);
        assertEquals(2.5, result.signalQuality.snr, 0);
        assertEquals(-1, result.signalQuality.signalQuality, 0);
        assertEquals(-1, JsonUtil.readDouble(new JSONObject(), "snr", -1), 0);
        assertEquals(0, result.signalQuality.conditions.length);
        for (int id = 0; id < 7; id++) assertEquals(ServerEnvironment.values()[id], ServerEnvironment.fromInteger(id));
        assertThrows(RuntimeException.class, () -> ServerEnvironment.fromInteger(7));
    }

    /**
     * The frame is 4×2, with a red left half and a black right half. Turning it by 90 gives a 2×4
     * frame whose top pixel is red and whose bottom pixel is dark, as a clockwise turn puts the
     * left columns on top. The loose bounds of > 200 and < 50 allow for the YUV round trip.
     */
    @Test
    public void cameraFrameIsTurnedUpright() {
        Bitmap frame = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        int red = 0xffff0000, black = 0xff000000;
        frame.setPixels(new int[]{red, red, black, black, red, red, black, black}, 0, 4, 0, 0, 4, 2);
        Bitmap upright = BlinkDetector.toUprightBitmap(new VitalSignCamera.YuvImage(frame), 90);
        assertEquals(2, upright.getWidth());
        assertEquals(4, upright.getHeight());
        assertTrue((upright.getPixel(0, 0) >> 16 & 0xff) > 200);
        assertTrue((upright.getPixel(0, 3) >> 16 & 0xff) < 50);
    }
}
