/*
 * Builds a VideoPlatformView for each Flutter creation request. It calls the supplied activity and
 * lifecycle functions at creation time, so either may be null, and it passes on the creation
 * arguments that the standard codec decoded.
 */
package capture

import android.app.Activity
import android.content.Context
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class VideoViewFactory(
    private val messenger: BinaryMessenger,
    private val activity: () -> Activity?,
    private val lifecycle: () -> Lifecycle?,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * args are the creation parameters: the view shows their "text".
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return VideoPlatformView(activity(), messenger, viewId, lifecycle(), args)
    }
}
