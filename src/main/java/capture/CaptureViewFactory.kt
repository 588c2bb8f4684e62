/*
 * Builds one CaptureView for each Flutter platform view request, reading compression options from
 * creation arguments decoded by StandardMessageCodec. Activity and lifecycle come from functions,
 * so their current values are read when each view is created.
 */
package capture

import android.app.Activity
import android.content.Context
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class CaptureViewFactory(
    private val messenger: BinaryMessenger,
    private val activity: () -> Activity?,
    private val lifecycle: () -> Lifecycle?
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return try {
            // Missing or mistyped keys fall back to compression on and quality 95, and a Dart int
            // decoded as Long fails the Int cast and also gives 95.
            val paramMap = args as? Map<*, *>

            val compression = paramMap?.get("needCompression") as? Boolean
            val quality = paramMap?.get("compressionQuality") as? Int
            CaptureView(
                activity(), messenger, viewId, lifecycle(),
                compression ?: true, quality ?: 95
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            CaptureView(
                activity(), messenger, viewId, lifecycle(),
                true, 95
            )
        }
    }
}
