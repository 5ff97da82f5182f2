package camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/**
 * Stand-in for the camera library's camera list: Android's CameraManager cameras.
 */
class CameraDevice(val id: String, val position: String) {
  fun toMap(): Map<String, Any> = mapOf("id" to id, "position" to position)
}

fun getAvailableCameraDevices(context: Context): List<CameraDevice> {
  val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
  return manager.cameraIdList.map { id ->
    val position = when (manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)) {
      CameraCharacteristics.LENS_FACING_FRONT -> "front"
      CameraCharacteristics.LENS_FACING_BACK -> "back"
      else -> "external"
    }
    CameraDevice(id, position)
  }
}
