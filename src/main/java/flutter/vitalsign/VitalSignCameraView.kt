/*
 * Wraps one native vital-sign camera as a Flutter platform view with its own method channel and
 * processed-frame event channel, both named per view id. Dart calls on the method channel
 * configure the camera or start and stop scanning, and the camera's futures become the channel
 * replies. The camera reports frame events back to this class as its listener, and processed
 * frames reach Dart only while a stream listener is subscribed.
 */
package flutter.vitalsign

import ai.panoptic.wvs.camera.VitalSignCamera
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import camera.VitalSignCameraListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class VitalSignCameraView(
  context: Context,
  messenger: BinaryMessenger,
  id: Int,
  props: Map<String, Any>,
  lifecycle: Lifecycle,
) : PlatformView, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, VitalSignCameraListener {
  /**
   * This is set while Dart listens and cleared on cancel; while it is null, frames are dropped.
   */
  private var eventSink: EventChannel.EventSink? = null

  /**
   * Event sinks must be called on the platform main thread, so frames are posted through this
   * handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private val cameraView: VitalSignCamera =
    VitalSignCamera(context, VitalSignFrameProcessor(), lifecycle, this)
  private val methodChannel: MethodChannel =
    MethodChannel(messenger, "ai.panoptic/channel/flutter_vital_sign_camera_$id")
  private val processedFrameEventChannel = EventChannel(
    messenger,
    "ai.panoptic/channel/flutter_vital_sign_camera_processed_frame_event_$id"
  )

  init {
    methodChannel.setMethodCallHandler(this)
    processedFrameEventChannel.setStreamHandler(this)
    // Creation props are applied first, and a later configure call can replace them.
    cameraView.setProps(props)
  }

  override fun dispose() {
    methodChannel.setMethodCallHandler(null)
    processedFrameEventChannel.setStreamHandler(null)
    // This stops the camera even if Dart never called stopScanning; the returned future is
    // ignored.
    cameraView.stopScanning()
  }

  /**
   * Returns the Android UI View that will be rendered.
   */
  override fun getView(): View = cameraView

  override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
    when (methodCall.method) {
      "configure" -> {
        (methodCall.arguments as? Map<String, Any>)?.let {
          cameraView.setProps(it)
        }
        result.success(null)
      }

      "startScanning" -> {
        // The reply waits until the future settles: success sends null, and failure sends code -1
        // with the exception message.
        cameraView.startScanning()
          .thenAccept { r ->
            result.success(null)
          }
          .exceptionally {
            result.error("-1", it.message, it.cause?.toString())
            null
          }
      }

      "stopScanning" -> {
        cameraView.stopScanning()
          .thenAccept { r ->
            result.success(null)
          }
          .exceptionally {
            // Stop failures use -2 so Dart can tell them apart from start failures.
            result.error("-2", it.message, it.cause?.toString())
            null
          }
      }

      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    this.eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    this.eventSink = null
  }

  override fun onFrameEvent(
    cameraView: VitalSignCamera,
    eventName: String,
    frame: Map<String, Any>?
  ) {
    // Other event names are ignored.
    if (eventName == "videoFrameProcessed") {
      // Watch processed frames
      this.eventSink?.let { eventSink ->
        mainHandler.post {
          eventSink.success(frame)
        }
      }
    }
  }
}
