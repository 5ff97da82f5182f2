/*
 * Checks, under Robolectric, what the plugin answers on its method channels: the camera permission
 * status, permission requests, the camera list, and each scanning view's own channel. The
 * constructor attaches a fresh plugin to the engine and then to the activity, using the in-memory
 * messenger, view registry and activity binding held in the fields, so every test starts fully
 * attached. Tests send calls through call(), which pumps the main looper until a Reply records an
 * answer. The scanning test also runs a local analysis server and stops it in a finally block.
 */
package flutter.vitalsign;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import ai.panoptic.wvs.camera.VitalSignCamera;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import server.AnalysisServer;
import support.Frames;
import support.MainLooper;
import support.Reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VitalSignCameraPluginTest {
    /**
     * The permissions array that is handed back to onRequestPermissionsResult with each simulated
     * answer.
     */
    static final String[] CAMERA = {Manifest.permission.CAMERA};
    final Application application = RuntimeEnvironment.getApplication();
    /**
     * setup() brings the activity to the resumed state before the binding wraps it, so
     * shadowOf(activity) can record the permission requests the plugin makes.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final BinaryMessenger messenger = new BinaryMessenger();
    final PlatformViewRegistry views = new PlatformViewRegistry();
    final ActivityPluginBinding binding = new ActivityPluginBinding(activity);
    final VitalSignCameraPlugin plugin = new VitalSignCameraPlugin();

    /**
     * Field initialisers run before this body, so the messenger, registry and binding exist before
     * the engine binding and then the activity binding are attached.
     */
    public VitalSignCameraPluginTest() {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(application, messenger, views));
        plugin.onAttachedToActivity(binding);
    }

    /**
     * The answer may come from another thread or from a task posted to the main looper, so this
     * idles the looper in 10 ms steps for up to 10 s. On timeout it returns the Reply with done
     * still false instead of failing.
     */
    Reply call(String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, method, arguments, reply);
        MainLooper.runUntil(() -> reply.done, 10);
        return reply;
    }

    /**
     * The status is "denied" until the shadow application grants CAMERA, and the next call then
     * reports "authorized".
     */
    @Test
    public void permissionStatusFollowsTheGrant() throws Exception {
        assertEquals("denied", call("vital_sign_camera_plugin", "getCameraPermissionStatus", null).value);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("authorized", call("vital_sign_camera_plugin", "getCameraPermissionStatus", null).value);
    }

    /**
     * Two requests stay pending at once, each with its own request code. secondCode + 1 matches
     * neither, so the binding reports the result as unhandled. Answering the second request leaves
     * the first unanswered. An empty grant array counts as "denied", and a repeated answer for
     * firstCode is refused and leaves the value unchanged, so each request replies once.
     */
    @Test
    public void requestRepliesOnceWithTheSystemsAnswer() throws Exception {
        Reply first = new Reply();
        messenger.invokeMethod("vital_sign_camera_plugin", "requestCameraPermission", null, first);
        int firstCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        Reply second = new Reply();
        messenger.invokeMethod("vital_sign_camera_plugin", "requestCameraPermission", null, second);
        int secondCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertFalse(binding.onRequestPermissionsResult(secondCode + 1, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(binding.onRequestPermissionsResult(secondCode, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertEquals("authorized", second.value);
        assertFalse(first.done);
        assertTrue(binding.onRequestPermissionsResult(firstCode, CAMERA, new int[0]));
        assertEquals("denied", first.value);
        assertFalse(binding.onRequestPermissionsResult(firstCode, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertEquals("denied", first.value);

        // Simulates a rotation: the plugin detaches for the config change and reattaches to a
        // binding on a new activity. A request made afterwards is handled only by the new binding,
        // and the old binding refuses the same code.
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPluginBinding rebinding = new ActivityPluginBinding(recreated);
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(rebinding);
        Reply afterRotation = new Reply();
        messenger.invokeMethod("vital_sign_camera_plugin", "requestCameraPermission", null, afterRotation);
        int code = shadowOf(recreated).getLastRequestedPermission().requestCode;
        assertFalse(binding.onRequestPermissionsResult(code, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(rebinding.onRequestPermissionsResult(code, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertEquals("authorized", afterRotation.value);
    }

    /**
     * LENS_FACING_FRONT is 0 and LENS_FACING_BACK is 1, so the two shadow cameras get ids "0" and
     * "1". Map equality compares every entry, so the front entry must hold exactly id and
     * position.
     */
    @Test
    public void availableCamerasAreListed() throws Exception {
        CameraManager manager = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(manager).addCamera(String.valueOf(facing), characteristics);
        }
        List<Map<String, Object>> devices = (List<Map<String, Object>>) call("vital_sign_camera_plugin", "availableCameraDevices", null).value;
        assertEquals(2, devices.size());
        Map<String, Object> front = new HashMap<>();
        front.put("id", "0");
        front.put("position", "front");
        assertTrue(devices.contains(front));
    }

    /**
     * The view is created with id 7, and its method and event channels carry the suffix "_7". The
     * params give serverId 0 and the key that the local analysis server was built with.
     */
    @Test
    public void scanningViewStartsStopsAndSendsFrames() throws Exception {
        AnalysisServer analysis = new AnalysisServer("key");
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("serverId", 0);
            params.put("apiKey", "key");
            PlatformView view = views.getFactory("ai.panoptic/flutter_vital_sign_camera").create(activity, 7, params);
            List<Object> frames = new ArrayList<>();
            messenger.listen("ai.panoptic/channel/flutter_vital_sign_camera_processed_frame_event_7", frames::add);
            String channel = "ai.panoptic/channel/flutter_vital_sign_camera_7";
            // A first start succeeds without an error code. A second start while already scanning
            // is refused with "-1", and its details are a String.
            assertEquals(null, call(channel, "startScanning", null).errorCode);
            Reply again = call(channel, "startScanning", null);
            assertEquals("-1", again.errorCode);
            assertTrue(again.errorDetails instanceof String);
            ((VitalSignCamera) view.getView()).onFrame(Frames.face(0, true), 0);
            // The face frame fed in just above uses rotation 0. Its processed map arrives on the
            // event channel asynchronously, so the test waits up to 5 s. The map's face entry must
            // hold exactly the four box edges.
            MainLooper.runUntil(() -> !frames.isEmpty(), 5);
            Map<String, Object> frame = (Map<String, Object>) frames.get(0);
            assertEquals("waitingData", frame.get("stage"));
            assertEquals(Arrays.asList("bottom", "left", "right", "top"), sortedKeys((Map<String, Object>) frame.get("face")));
            // The first stop succeeds and a second stop gives "-2". A method the channel doesn't
            // handle, here "pause", replies notImplemented.
            assertEquals(null, call(channel, "stopScanning", null).errorCode);
            assertEquals("-2", call(channel, "stopScanning", null).errorCode);
            assertEquals("notImplemented", call(channel, "pause", null).errorCode);

            // The second view, id 8, gets no apiKey, so its start is refused with "-1" until
            // configure supplies the key.
            PlatformView second = views.getFactory("ai.panoptic/flutter_vital_sign_camera").create(activity, 8, Collections.singletonMap("serverId", 0));
            Reply noKey = call("ai.panoptic/channel/flutter_vital_sign_camera_8", "startScanning", null);
            assertEquals("-1", noKey.errorCode);
            assertTrue(noKey.errorMessage.contains("No API key"));
            assertTrue(call("ai.panoptic/channel/flutter_vital_sign_camera_8", "configure", Collections.singletonMap("apiKey", "key")).done);
            assertEquals(null, call("ai.panoptic/channel/flutter_vital_sign_camera_8", "startScanning", null).errorCode);
            // After dispose, stopping the view's scanner fails, and the view's channel replies
            // notImplemented to further calls.
            second.dispose();
            assertTrue(((VitalSignCamera) second.getView()).stopScanning().isCompletedExceptionally());
            assertEquals("notImplemented", call("ai.panoptic/channel/flutter_vital_sign_camera_8", "startScanning", null).errorCode);
        } finally {
            // Runs whatever the outcome, so a failed assertion still stops the server.
            analysis.stop();
        }
    }

    /**
     * Copies and sorts the keys so the comparison doesn't depend on the map's iteration order.
     */
    static List<String> sortedKeys(Map<String, Object> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys);
        return keys;
    }
}
