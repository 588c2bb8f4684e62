package capture

import android.app.Activity
import android.content.Context
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

internal class ScanObjViewFactory(
    private val messenger: BinaryMessenger,
    private val activity: () -> Activity?,
    private val lifecycle: () -> Lifecycle?,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * context and args are unused. The view gets the plugin's activity and lifecycle at the time it
     * is made.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return ScanObjPlatformView(activity(), messenger, viewId, lifecycle())
    }
}
