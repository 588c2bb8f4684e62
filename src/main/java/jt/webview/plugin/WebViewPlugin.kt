/*
 * Bridges a web sandbox client and Flutter in both directions. initSandbox registers an
 * interceptor with JtWebSandboxClient. Listed handler names from mayImplProcess, and every
 * mustImplProcess message, go to forwardToFlutter. forwardToFlutter turns the JSON params into a
 * map, invokes the method of the same name on the "jtwebviewplugin" channel, and completes the
 * sandbox callback with a BaseResp built from Flutter's answer. In the other direction,
 * onMethodCall opens a URL in the sandbox or clears its cache. The channel is set in
 * onAttachedToEngine and kept in the companion, and the activity field follows the ActivityAware
 * callbacks.
 */
package jt.webview.plugin

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.SandboxConfig
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseResp
import com.zenvetix.android.sandbox.channel.DefaultChannelApiInterceptor
import com.zenvetix.android.update.bean.TerminalOptionsBean
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/** JtwebviewpluginPlugin */
class WebViewPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /**
   * Set only from an ActivityPluginBinding and cleared on either detach callback, so it never
   * outlives the binding it came from.
   */
  private var activity: Activity? = null

  val logTag = "JtWebViewPlugin"

  fun initSandbox(context: Context,
                  isShowLog: Boolean,
                  netType:Int,
                  interceptMessageList:List<String>,
                  config: TerminalOptionsBean,
  ) {
    Log.e("JtWebViewPlugin", "init--->")
    // The interceptor closes over interceptMessageList and this instance, so every later forward
    // logs this object's hashCode and uses the shared companion channel.
    JtWebSandboxClient.getInstance().init(context,
      SandboxConfig(isShowLog,
        netType,
        config,
        nativeApiInterceptor = object: DefaultChannelApiInterceptor() {
            /**
             * 拦截列表中的消息交给 Flutter 端处理，其余走默认逻辑
             */
            override fun mayImplProcess(context: Context, handlerName: String?, params: JSONObject?, metaJsonString: String?, responseCallback: CompletionHandler<BaseResp>?): Boolean {
              // Only handler names in this list go to forwardToFlutter, and returning true skips the
              // default handling. A null handlerName never matches, so it falls through to the
              // default handling.
              if (interceptMessageList.contains(handlerName)) {
                forwardToFlutter(handlerName, params, responseCallback)
                return true
              }
              return super.mayImplProcess(context, handlerName, params, metaJsonString, responseCallback)
            }

            /**
             * 所有消息都交给 Flutter 端处理
             */
            override fun mustImplProcess(context: Context, handlerName: String?, params: JSONObject?, metaJsonString: String?, responseCallback: CompletionHandler<BaseResp>?):Boolean {
              // No list check is made here and the answer is always true, so the default handling
              // is never reached on this path.
              forwardToFlutter(handlerName, params, responseCallback)
              return true
            }
          }
      ))
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.e("JtwebviewpluginPlugin", "onAttachedToEngine--->")
    // webViewChannel is stored in the companion, so every instance shares the channel from the
    // last attach. forwardToFlutter before this line throws, because the lateinit is unset.
    webViewChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "jtwebviewplugin")
    // Calls made from Dart on this channel arrive in this instance's onMethodCall.
    webViewChannel.setMethodCallHandler(this)
    // 注册 JtWebView 原生视图工厂
    flutterPluginBinding.platformViewRegistry.registerViewFactory("JtWebView", JtWebViewFactory(flutterPluginBinding.binaryMessenger))

  }

  private fun forwardToFlutter(method: String?, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {
    Log.e(logTag, "process()---method:->$method--params:-->$params-----${hashCode()}")
    Log.e(logTag, "current Thread----->${Thread.currentThread().name}--${android.os.Process.myPid()}----->" + "" + Thread.currentThread().id)
    // A null or empty name returns here without completing handler, so the sandbox side gets no
    // response for that message.
    if (method.isNullOrEmpty()) {
      return
    }
    var map:MutableMap<String, Any>? = null
    if (params!=null){
      // Gson reads a JSON object into nested maps and lists. With Any as the value type it reads
      // numbers as Double, so params {"n":1} reach Flutter as {n: 1.0}.
      map = Gson().fromJson<MutableMap<String, Any>>(
        params.toString(),
        object : TypeToken<Map<String, Any>>() {}.type
      )
    }
    // Each outcome completes handler in its own way: success wraps the value, error passes the
    // message (null becomes "") with the details, and notImplemented reports a fixed failure text.
    val result = object: MethodChannel.Result {
      override fun success(value: Any?) {
        Log.e(logTag, "process()---success:->$method--result:-->$value")
        handler?.complete(BaseResp.success(value))
      }

      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        Log.d(logTag, "process()---error:->$method--error:-p0->$errorCode--->$errorMessage-->$errorDetails")
        handler?.complete(BaseResp.fail(errorMessage.orEmpty(), errorDetails))
      }

      override fun notImplemented() {
        handler?.complete(BaseResp.fail("No found Method"))
      }
    }
    // The Dart handler's reply comes back through result above; this call needs webViewChannel to
    // have been set by onAttachedToEngine.
    webViewChannel.invokeMethod(method, map, result)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method == "openWebView") {
      Log.e("JtwebviewpluginPlugin", "openWebView---${android.os.Process.myPid()}-->${call.arguments}--->${this.hashCode()}")
      // With no attached activity this answers false.
      val activity = this.activity?:return result.success(false)
      // The cast needs the arguments to be a HashMap; null or any other type throws here, before
      // the sandbox is touched.
      var map = call.arguments as HashMap<*, *>

      Log.e(logTag, "current Thread---onMethodCall-->${Thread.currentThread().name}---->" + "" + Thread.currentThread().id)

      // toString is called on the nullable lookup, so a missing url reaches open as the text
      // "null". A missing appId is passed as null.
      JtWebSandboxClient.getInstance().open(activity, map["url"].toString(), map["appId"]?.toString())
      result.success(true)
    } else if(call.method == "clearCache"){
      // clearCache needs no activity or arguments and always answers true.
      JtWebSandboxClient.getInstance().clean()
      result.success(true)
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.e("JtwebviewpluginPlugin", "onDetachedFromEngine--->")
    // Only the handler is cleared. The companion keeps the channel, so forwardToFlutter can still
    // invoke it after detach.
    webViewChannel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    Log.e("JtwebviewpluginPlugin", "onReattachedToActivityForConfigChanges--->")
    // The activity is replaced by the new one after a configuration change, so openWebView works
    // again.
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    Log.e("JtwebviewpluginPlugin", "onDetachedFromActivityForConfigChanges--->")
    // Until an activity is attached again, openWebView answers false.
    activity = null
  }

  override fun onDetachedFromActivity() {
    Log.e("JtwebviewpluginPlugin", "onDetachedFromActivity--->")
    // After a full detach, openWebView answers false until the next onAttachedToActivity.
    activity = null
  }

  companion object{
    /**
     * SYNCHRONIZED creates at most one instance even when it is first accessed from several
     * threads; AppUpdateHelper.initWebView configures this object.
     */
    val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { WebViewPlugin() }
    private lateinit var webViewChannel: MethodChannel
  }
}
