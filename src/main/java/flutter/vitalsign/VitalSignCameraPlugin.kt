/*
 * Connects Flutter's engine and activity to camera permission handling and camera enumeration.
 * Engine attach opens the plugin method channel and saves the binding and application context.
 * Activity attach then uses that saved binding to register the view factory, so engine attach must
 * come first. Each permission request stores its Dart result under a fresh request code, and the
 * activity callback looks up that code, replies with a status name and removes the entry.
 */
package flutter.vitalsign

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VitalSignCameraPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
  PluginRegistry.RequestPermissionsResultListener {

  private lateinit var channel: MethodChannel
  private lateinit var pluginBinding: FlutterPlugin.FlutterPluginBinding
  private lateinit var context: Context
  private lateinit var activity: Activity
  private lateinit var activityBinding: ActivityPluginBinding
  private val scope = CoroutineScope(Dispatchers.Main)

  /**
   * Request codes start at 1 and rise by one per request, so each pending Dart result gets its own
   * key.
   */
  private var nextRequestId: Int = 1
  /**
   * Results still waiting for the user's answer, keyed by request code; an entry is removed once
   * it is answered.
   */
  private var pendingResults = HashMap<Int, MethodChannel.Result>()

  companion object {
    // Maps a permission check result to the status name sent to Dart
    fun statusName(status: Int): String = when (status) {
      PackageManager.PERMISSION_GRANTED -> "authorized"
      PackageManager.PERMISSION_DENIED -> "denied"
      else -> "not-determined"
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Log.d("VitalSignCameraPlugin", "onAttachedToActivity")
    val lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(binding)
    // The factory is registered here rather than on engine attach because it needs the activity
    // lifecycle, which each view passes to its camera.
    pluginBinding.platformViewRegistry.registerViewFactory(
      "ai.panoptic/flutter_vital_sign_camera",
      VitalSignCameraFactory(pluginBinding.binaryMessenger, lifecycle)
    )

    activity = binding.activity
    activityBinding = binding
    binding.addRequestPermissionsResultListener(this)
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d("VitalSignCameraPlugin", "onAttachedToEngine")
    // Create the MethodChannel
    channel = MethodChannel(
      flutterPluginBinding.binaryMessenger,
      "vital_sign_camera_plugin"
    )
    channel.setMethodCallHandler(this)

    // Saving some refs, we will need those later.
    pluginBinding = flutterPluginBinding
    context = flutterPluginBinding.applicationContext
  }

  override fun onDetachedFromActivity() {
    // Only the listener is removed; the activity field keeps its old reference until the next
    // attach.
    activityBinding.removeRequestPermissionsResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Remove the MethodChannel callback
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "getCameraPermissionStatus" -> {
        Log.d("VitalSignCameraPlugin", "getCameraPermissionStatus")
        val permissionStatusName = statusName(
          ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
          )
        )
        result.success(permissionStatusName)
      }
      "requestCameraPermission" -> {
        Log.d("VitalSignCameraPlugin", "requestCameraPermission")
        // The dialog is requested with the current code, and the result is then stored under that
        // same code before the counter moves on. For example, the first request uses code 1 and
        // leaves the next code at 2.
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), nextRequestId)
        pendingResults[nextRequestId] = result
        nextRequestId += 1
      }
      "availableCameraDevices" -> {
        // The lookup runs in a coroutine on the main dispatcher, and each device is turned into a
        // map before the reply.
        scope.launch {
          val cameraDevices = camera.getAvailableCameraDevices(context)
          val devices = cameraDevices.map { v -> v.toMap() }
          Log.d("VitalSignCameraPlugin", devices.toString())
          result.success(devices)
        }
      }
      else -> {

      }
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // The recreated activity takes over permission requests; the view factory stays registered.
    activity = binding.activity
    activityBinding = binding
    binding.addRequestPermissionsResultListener(this)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ): Boolean {
    // Codes not in the map belong to other listeners, so returning false lets those listeners
    // handle them.
    val result = pendingResults[requestCode] ?: return false
    // Only the first entry is read because each request asks for one permission. An empty array,
    // as Android gives when the request is interrupted, counts as denied.
    val grantResult = if (grantResults.isNotEmpty()) grantResults[0] else PackageManager.PERMISSION_DENIED
    val permissionStatusName = statusName(grantResult)
    result.success(permissionStatusName)
    pendingResults.remove(requestCode)
    return true
  }
}
