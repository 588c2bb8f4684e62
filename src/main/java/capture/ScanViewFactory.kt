/*
 * Builds a ScanPlatformView for each Flutter creation request. It calls the supplied activity and
 * lifecycle functions at that moment, so each view gets whatever they return then, which may be
 * null.
 */
package capture

import android.app.Activity
import android.content.Context
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class ScanViewFactory(
    private val messenger: BinaryMessenger,
    private val activity: () -> Activity?,
    private val lifecycle: () -> Lifecycle?,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return ScanPlatformView(activity(), messenger, viewId, lifecycle())
    }
}
