package camera

import ai.panoptic.wvs.camera.VitalSignCamera

/**
 * Stand-in for the camera library's listener type.
 */
interface VitalSignCameraListener {
  fun onFrameEvent(cameraView: VitalSignCamera, eventName: String, frame: Map<String, Any>?)
}
