package flutter.vitalsign

import ai.panoptic.wvs.camera.FrameProcessor
import ai.panoptic.wvs.camera.VitalSignCamera
import android.media.Image

/**
 * Runs each camera frame through the camera's scanner and turns the outcome into the frame map
 * for Dart: face box, stage, time left, the error's message and the result, each left out when
 * there is none.
 */
class VitalSignFrameProcessor : FrameProcessor {
  override fun process(camera: VitalSignCamera, image: Image, rotation: Int): Map<String, Any>? {
    val frame = camera.scanner.processFrame(image, rotation, camera.userContext)
    val state = frame.state ?: return null
    val map = HashMap<String, Any>()
    frame.face?.box?.let {
      map["face"] = mapOf("left" to it.left, "top" to it.top, "right" to it.right, "bottom" to it.bottom)
    }
    map["stage"] = state.stage.name
    map["remainingTime"] = state.stageRemaining
    state.error?.message?.let { map["error"] = it }
    state.result?.let {
      map["result"] = mapOf(
        "heartRate" to it.heartRate,
        "signalQuality" to it.signalQuality.signalQuality,
      )
    }
    return map
  }
}
