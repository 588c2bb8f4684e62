/*
 * Builds version-check requests for the update manager singleton and sets up the web sandbox
 * plugin with the app's channel list and options. checkUpdate and checkUpdateOnly each fill a
 * ReqVersionBean with a fixed version code and a device-derived grayCoded value, then hand it to
 * TerminalConsoleManager. checkUpdateOnly passes the Boolean answer back to Flutter through a
 * MethodChannel.Result. initWebView passes the intercepted handler names and a TerminalOptionsBean
 * to WebViewPlugin.instance.initSandbox.
 */
package app.language

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import com.zenvetix.android.update.TerminalConsoleManager
import com.zenvetix.android.update.bean.ReqVersionBean
import com.zenvetix.android.update.bean.TerminalOptionsBean
import com.obreno.jmsdrive.mexico_car_app.MainActivity
import jt.webview.plugin.WebViewPlugin

object AppUpdateHelper {

    fun checkUpdate(activity: MainActivity, userName: String?, clickByUser: Boolean) {
        println("pxt checkUpdate")

        val manager = TerminalConsoleManager.getInstance()
        // While an update dialog is already on screen, no second request is made, so repeated
        // calls during that time do nothing.
        if (manager.updateDialogIsShowing) {
            return
        }

        val req = ReqVersionBean().apply {
            versionCode = "V1.1.1"
            // The device ID and userName are joined by a comma. A null userName is sent as "id,null".
            grayCoded = DeviceIdUtil.generateUniqueDeviceId(activity)+","+userName
        }


        // clickByUser is passed through unchanged; any difference it makes is decided inside
        // TerminalConsoleManager.
        manager.checkUpdate(context = activity, bean = req, clickByUser = clickByUser)
    }

    fun checkUpdateOnly(activity: MainActivity, callback: MethodChannel.Result) {
        println("pxt checkUpdateOnly")
        val req = ReqVersionBean().apply {
            versionCode = "V1.1.1"
            // Unlike checkUpdate, grayCoded here holds only the device ID, with no userName
            // appended.
            grayCoded = DeviceIdUtil.generateUniqueDeviceId(activity)
        }

        // The listener sends the manager's Boolean straight to Flutter through callback.success;
        // the error path of the callback is never used here.
        TerminalConsoleManager.getInstance().checkUpdateOnly(
            context = activity,
            bean = req,
            listener = { result: Boolean ->
                callback.success(result)
            }
        )
    }

    fun initWebView(context: Context) {
        // instance is the lazily created singleton in WebViewPlugin's companion, so repeated calls
        // configure the same object.
        val instance = WebViewPlugin.instance
        // 渠道名，含 pro 时使用 2
        val netType = if ("_pro".contains("pro")) 2 else 1
        // Handler names here are forwarded to Flutter through forwardToFlutter. Matching is exact and
        // case-sensitive, so a misspelled name falls through to the default handling.
        val interceptMessageList = listOf(
            "ThemeSettingChannel",
            "FinishPageChannel",
            "LogoutChannel",
            "FaceVerifyChannel",
            "UploadChannel",
            "NavigationChannel",
            "nativeHideMenuChannel",
            "SettingEnvChannel",
            "VersionChannel",
            "PositionChannel",
            "LangChannel",
            "InitChannel",
            "OpenThirdPageChannel",
        )
        val deviceId = DeviceIdUtil.generateUniqueDeviceId(context)
            // isShowLog is false here. As written, the literal "_pro" contains "pro", so netType
            // is 2.
            instance.initSandbox(
                context = context,
                isShowLog = false,
                netType = netType,
                interceptMessageList = interceptMessageList,
                config = TerminalOptionsBean(
                    "YOUR_APP_ID", "YOUR_APP_SECRET", "1.1.1",
                    "jt_MEXICO_driver", deviceId,
                    "YOUR_SERVICE_KEY",
                    "YOUR_SERVICE_SECRET",
                ))

    }
}
