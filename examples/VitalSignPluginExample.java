/*
 * Plays the Flutter host's side against VitalSignCameraPlugin, using in-process BinaryMessenger
 * and PlatformViewRegistry objects. The plugin is attached to the engine binding first and then to
 * the activity binding. After that, the example checks and grants camera permission and registers
 * a front and a back camera. It then creates scanning view 1 with full parameters, listens on that
 * view's frame-event channel and drives a scan with real-time frames. A second view, id 2, is
 * created without an apiKey to show startScanning's reply in that case. Method calls go through
 * call(), which pumps the main looper until the Reply is done.
 */
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import ai.panoptic.wvs.camera.VitalSignCamera;

import flutter.vitalsign.VitalSignCameraPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import static org.robolectric.Shadows.shadowOf;

import server.AnalysisServer;
import support.Frames;
import support.MainLooper;
import support.Reply;

/**
 * The Flutter host's part, and no more: it loads the plugin, asks for the camera, makes the
 * scanning view and hands it ten seconds of frames of a face whose skin pulses at 1.2 Hz (72 beats
 * a minute), against the analysis stand-in. Run: mvn -q test -Dtest=VitalSignPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class VitalSignPluginExample {
    /**
     * Method channel of the plugin itself. Each view gets its own channels, named with its view id
     * as a suffix.
     */
    static final String PLUGIN_CHANNEL = "vital_sign_camera_plugin";
    static final String VIEW_TYPE = "ai.panoptic/flutter_vital_sign_camera";

    @Test
    public void run() throws Exception {
        AnalysisServer analysis = new AnalysisServer("demo-api-key");
        Application application = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // invokeMethod answers into a Reply; listen() subscribes to an event channel.
        BinaryMessenger messenger = new BinaryMessenger();
        PlatformViewRegistry views = new PlatformViewRegistry();
        VitalSignCameraPlugin plugin = new VitalSignCameraPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(application, messenger, views));
        ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
        // The permission result below is delivered through this activity binding.
        plugin.onAttachedToActivity(activityBinding);

        System.out.println("permission: " + call(messenger, PLUGIN_CHANNEL, "getCameraPermissionStatus", null));
        Reply request = new Reply();
        // Not waited on yet: this reply stays open until the permission result is delivered below.
        messenger.invokeMethod(PLUGIN_CHANNEL, "requestCameraPermission", null, request);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // Passes the request code of the plugin's own permission request, so the result matches
        // it, and reports CAMERA as granted after the shadow grant.
        activityBinding.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("requested permission: " + request);

        // Registers camera ids 0 and 1 with the shadow CameraManager, facing front and back.
        addCamera(application, "0", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera(application, "1", CameraCharacteristics.LENS_FACING_BACK);
        System.out.println("cameras: " + call(messenger, PLUGIN_CHANNEL, "availableCameraDevices", null));

        Map<String, Object> params = new HashMap<>();
        // apiKey matches the one AnalysisServer was built with. The three doubles set the scan's
        // collection and sending phases.
        params.put("serverId", 0);
        params.put("apiKey", "demo-api-key");
        params.put("dataCollectionDuration", 4.0);
        params.put("dataSendingDuration", 30.0);
        params.put("dataSendingRate", 1.0);
        // View id 1, so this view's method and event channels end in _1.
        PlatformView view = views.getFactory(VIEW_TYPE).create(activity, 1, params);
        // One-element arrays let the listener lambda update values that the method reads
        // afterwards.
        String[] lastStage = {null};
        Object[] lastResult = {null};
        messenger.listen("ai.panoptic/channel/flutter_vital_sign_camera_processed_frame_event_1", event -> {
            Map<String, Object> frame = (Map<String, Object>) event;
            // Prints only when the stage changes, together with the new stage's remaining time,
            // instead of once per frame.
            if (!frame.get("stage").equals(lastStage[0])) {
                lastStage[0] = (String) frame.get("stage");
                System.out.println("stage: " + lastStage[0] + " (" + frame.get("remainingTime") + " s left)");
            }
            // A frame carries a result only once one exists; the last one seen is printed after
            // scanning.
            if (frame.containsKey("result")) lastResult[0] = frame.get("result");
        });
        System.out.println("startScanning: " + call(messenger, "ai.panoptic/channel/flutter_vital_sign_camera_1", "startScanning", null));
        // Ten seconds at about 15 frames a second, so roughly 150 frames.
        feedFrames((VitalSignCamera) view.getView(), 10);
        System.out.println("result: " + lastResult[0]);
        System.out.println("stopScanning: " + call(messenger, "ai.panoptic/channel/flutter_vital_sign_camera_1", "stopScanning", null));

        Map<String, Object> noKey = new HashMap<>();
        noKey.put("serverId", 0);
        // A second view, id 2, with a serverId but no apiKey.
        views.getFactory(VIEW_TYPE).create(activity, 2, noKey);
        System.out.println("startScanning without an API key: "
                + call(messenger, "ai.panoptic/channel/flutter_vital_sign_camera_2", "startScanning", null));
        analysis.stop();
    }

    static Reply call(BinaryMessenger messenger, String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, method, arguments, reply);
        // Pumps the main looper until the reply is marked done.
        MainLooper.runUntil(() -> reply.done, 10);
        return reply;
    }

    static void addCamera(Context context, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /**
     * Hands the camera frames in real time, about 15 a second, for the given seconds.
     */
    static void feedFrames(VitalSignCamera camera, double seconds) throws InterruptedException {
        // Frame times are measured from start. After each frame the loop waits until t + 1/15 s;
        // for example, a frame at t = 0.40 waits until about 0.4667. If handing a frame over takes
        // longer than that, the target is already reached when the wait starts, so the loop keeps
        // real time rather than a fixed frame count.
        long start = System.nanoTime();
        double t;
        while ((t = (System.nanoTime() - start) / 1e9) < seconds) {
            camera.onFrame(Frames.face(t, true), 0);
            double next = t + 1 / 15.0;
            MainLooper.runUntil(() -> (System.nanoTime() - start) / 1e9 >= next, 1);
        }
    }
}
