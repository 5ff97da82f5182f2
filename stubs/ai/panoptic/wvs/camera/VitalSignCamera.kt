package ai.panoptic.wvs.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.view.View
import androidx.lifecycle.Lifecycle
import camera.VitalSignCameraListener
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import vse.core.FeatureConfig
import vse.core.ScanConfig
import vse.core.Scanner
import vse.core.ServerEnvironment
import vse.core.UserContext

/**
 * Stand-in for the camera library's view: its camera is a device, so the host hands it frames
 * through onFrame. It scans through a vse.core scanner, configured from the view's props.
 */
class VitalSignCamera(
  context: Context,
  private val frameProcessor: FrameProcessor,
  lifecycle: Lifecycle,
  private val listener: VitalSignCameraListener,
) : View(context) {
  val scanner: Scanner = Scanner.create(context, FeatureConfig(emptySet()))
  var userContext = UserContext(emptyMap())
    private set

  /**
   * serverId (0 to 6), apiKey, the durations and rates of ScanConfig, and userInfo (a map).
   */
  fun setProps(props: Map<String, Any>) {
    val config = ScanConfig()
    (props["serverId"] as? Number)?.let { config.serverId = ServerEnvironment.fromInteger(it.toInt()) }
    config.apiKey = props["apiKey"] as? String
    config.dataWindowDuration = (props["dataWindowDuration"] as? Number)?.toDouble()
    config.dataSendingRate = (props["dataSendingRate"] as? Number)?.toDouble()
    config.dataCollectionDuration = (props["dataCollectionDuration"] as? Number)?.toDouble()
    config.dataSendingDuration = (props["dataSendingDuration"] as? Number)?.toDouble()
    config.errorExpirationTime = (props["errorExpirationTime"] as? Number)?.toDouble()
    config.faceLostTimeout = (props["faceLostTimeout"] as? Number)?.toDouble()
    (props["userInfo"] as? Map<String, Any>)?.let { userContext = UserContext(it) }
    scanner.configure(config)
  }

  fun startScanning(): CompletableFuture<Void> = scanner.start()

  fun stopScanning(): CompletableFuture<Void> = scanner.stop()

  /**
   * One camera frame, as the sensor sees it; rotation turns it upright.
   */
  fun onFrame(frame: Bitmap, rotation: Int) {
    val processed = frameProcessor.process(this, YuvImage(frame), rotation)
    listener.onFrameEvent(this, "videoFrameProcessed", processed)
  }

  /**
   * A Bitmap as a YUV_420_888 image, as a camera delivers it.
   */
  class YuvImage(bitmap: Bitmap) : Image() {
    private val width = bitmap.width
    private val height = bitmap.height
    private val planes: Array<Plane>

    init {
      val pixels = IntArray(width * height)
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
      val chromaWidth = (width + 1) / 2
      val y = ByteArray(width * height)
      val u = ByteArray(chromaWidth * ((height + 1) / 2))
      val v = ByteArray(u.size)
      for (row in 0 until height) {
        for (col in 0 until width) {
          val p = pixels[row * width + col]
          val r = p shr 16 and 0xff
          val g = p shr 8 and 0xff
          val b = p and 0xff
          y[row * width + col] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
          if (row % 2 == 0 && col % 2 == 0) {
            val i = row / 2 * chromaWidth + col / 2
            u[i] = (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
            v[i] = (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255).toByte()
          }
        }
      }
      planes = arrayOf(YuvPlane(y, width), YuvPlane(u, chromaWidth), YuvPlane(v, chromaWidth))
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    /**
     * A camera's Image keeps the timestamp of its capture, but this stub returns the current time
     * on each call, so two reads of one frame differ.
     */
    override fun getTimestamp() = System.nanoTime()
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    /**
     * Unlike a platform Image, whose close() releases its buffers so that later access throws,
     * this stub's close() does nothing.
     */
    override fun close() {}
  }

  private class YuvPlane(private val data: ByteArray, private val rowStride: Int) : Image.Plane() {
    override fun getRowStride() = rowStride
    override fun getPixelStride() = 1
    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
  }
}

/**
 * The camera library's frame-processor type: the map it returns goes to the listener.
 */
interface FrameProcessor {
  fun process(camera: VitalSignCamera, image: Image, rotation: Int): Map<String, Any>?
}
