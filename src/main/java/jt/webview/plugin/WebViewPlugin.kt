package jt.webview.plugin

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.SandboxConfig
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseResp
import com.zenvetix.android.sandbox.channel.DefaultChannelApiInterceptor
import com.zenvetix.android.update.bean.TerminalOptionsBean
import org.json.JSONObject

/** JtwebviewpluginPlugin */
class WebViewPlugin: de.a_2, le.l_2.c_2, ee.a_2 {
  private var activity: Activity? = null

  val logTag = "JtWebViewPlugin"

  fun initSandbox(context: Context,
                  isShowLog: Boolean,
                  netType:Int,
                  interceptMessageList:List<String>,
                  config: TerminalOptionsBean,
  ) {
    Log.e("JtWebViewPlugin", "init--->")
    JtWebSandboxClient.getInstance().init(context,
      SandboxConfig(isShowLog,
        netType,
        config,
        channelApiInterceptor = object: DefaultChannelApiInterceptor() {
            /**
             * 拦截列表中的消息交给 Flutter 端处理，其余走默认逻辑
             */
            override fun mayImplProcess(context: Context, handlerName: String?, params: JSONObject?, metaJsonString: String?, responseCallback: CompletionHandler<BaseResp>?): Boolean {
              // Only handler names in this list go to process2, and returning true skips the
              // default handling. A null handlerName never matches, so it falls through to the
              // default handling.
              if (interceptMessageList.contains(handlerName)) {
                process2(handlerName, params, responseCallback)
                return true
              }
              return super.mayImplProcess(context, handlerName, params, metaJsonString, responseCallback)
            }

            /**
             * 所有消息都交给 Flutter 端处理
             */
            override fun mustImplProcess(context: Context, handlerName: String?, params: JSONObject?, metaJsonString: String?, responseCallback: CompletionHandler<BaseResp>?):Boolean {
              // Returning true marks every message as handled. The response arrives only when the
              // Flutter result callback fires.
              process2(handlerName, params, responseCallback)
              return true
            }
          }
      ))
  }

  override fun j(flutterPluginBinding: de.a_2.b_2) {
    Log.e("JtwebviewpluginPlugin", "onAttachedToEngine--->")
    // webViewChannel is stored in the companion, so every instance shares the channel from the
    // last attach. process2 before this line throws, because the lateinit is unset.
    webViewChannel = le.l_2(flutterPluginBinding.b(), "jtwebviewplugin")
    webViewChannel.e(this)
    // 注册 JtWebView 原生视图工厂
    flutterPluginBinding.d().a("JtWebView", pc.b_2(flutterPluginBinding.b()))

  }

  private fun process2(method: String?, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {
    Log.e(logTag, "process()---method:->$method--params:-->$params-----${hashCode()}")
    Log.e(logTag, "current Thread----->${Thread.currentThread().name}--${android.os.Process.myPid()}----->" + "" + Thread.currentThread().id)
    // A null or empty method returns without completing the handler, so the caller never gets a
    // response.
    if (method.isNullOrEmpty()) {
      return
    }
    var map:MutableMap<String, Any>? = null
    // When params is null, the channel call gets a null argument instead of an empty map.
    if (params!=null){
      map = Gson().fromJson<MutableMap<String, Any>>(
        params.toString(),
        object : fb.a_2<Map<String, Any>>() {}.e()
      )
    }
    val result = object: le.l_2.d_2 {
      override fun a(value: Any?) {
        Log.e(logTag, "process()---success:->$method--result:-->$value")
        handler?.complete(BaseResp.success(value))
      }

      override fun b(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        Log.d(logTag, "process()---error:->$method--error:-p0->$errorCode--->$errorMessage-->$errorDetails")
        // A null errorMessage becomes the text "null" here.
        handler?.complete(BaseResp.fail(errorMessage.toString(), errorDetails))
      }

      override fun c() {
        handler?.complete(BaseResp.fail("No found Method"))
      }
    }
    webViewChannel.d(method, map, result)
  }

  override fun g(call: le.k_2, result: le.l_2.d_2) {
    if (call.a == "openWebView") {
      Log.e("JtwebviewpluginPlugin", "openWebView---${android.os.Process.myPid()}-->${call.b}--->${this.hashCode()}")
      // With no attached activity this returns before answering, so the Flutter call never
      // completes.
      val activity = this.activity?:return
      // Arguments that are not a HashMap throw here. A missing "url" is passed on as the text
      // "null".
      var map = call.b as HashMap<*, *>

      Log.e(logTag, "current Thread---onMethodCall-->${Thread.currentThread().name}---->" + "" + Thread.currentThread().id)

      JtWebSandboxClient.getInstance().open(activity, map["url"].toString(), map["appId"]?.toString())
      // True only means the open was requested, not that the page loaded.
      result.a(true)
    } else if(call.a == "clearCache"){
      JtWebSandboxClient.getInstance().clean()
      result.a(true)
    } else {
      result.c()
    }
  }

  override fun k(binding: de.a_2.b_2) {
    Log.e("JtwebviewpluginPlugin", "onDetachedFromEngine--->")
    // This only clears the handler. The shared channel object stays in the companion.
    webViewChannel.e(null)
  }

  override fun f(binding: ee.c_2) {
    activity = binding.k()
  }

  override fun d(binding: ee.c_2) {
    Log.e("JtwebviewpluginPlugin", "onReattachedToActivityForConfigChanges--->")
    activity = binding.k()
  }

  override fun b() {
    Log.e("JtwebviewpluginPlugin", "onDetachedFromActivityForConfigChanges--->")
    // Until an activity is attached again, openWebView returns early.
    activity = null
  }

  override fun c() {
    Log.e("JtwebviewpluginPlugin", "onDetachedFromActivity--->")
    activity = null
  }

  companion object{
    val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { WebViewPlugin() }
    private lateinit var webViewChannel: le.l_2
  }
}
