/*
 * Builds one camera platform view per view id that Flutter requests, giving each view the shared
 * messenger and activity lifecycle.
 */
package flutter.vitalsign

import android.content.Context
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class VitalSignCameraFactory(
  private val messenger: BinaryMessenger,
  private val lifecycle: Lifecycle,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

  private val TAG = "VitalSignCameraFactory"

  override fun create(context: Context, id: Int, args: Any?): PlatformView {
    // This is an unchecked cast, so null or non-map creation args throw here.
    val creationParams = args as Map<String, Any>
    return VitalSignCameraView(context, messenger, id, creationParams, lifecycle)
  }
}
