/*
 * Keeps one shared, process-wide manager that builds a Retrofit client from the stored options and
 * base URL, then routes console requests through a TerminalViewModel scoped to the calling
 * activity, filling in the app and product codes from those options. setCurrentEnv and setDebug
 * must be called before init, because init reads the base URL and the debug flag only once, when
 * it builds the client. init must run before any request or key getter, since options is lateinit
 * and the retrofit and service getters throw until then. checkUpdate applies the server's strategy
 * code and the skip records held in SpUtils, then shows one update dialog at a time, guarded by
 * updateDialogIsShowing, which the dialog's dismiss callback clears. checkUpdateOnly and
 * checkUpdateOnlyStatus run the same request but only report a Boolean or the bean.
 */
package com.zenvetix.android.update

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.zenvetix.android.update.bean.AdsBean
import com.zenvetix.android.update.bean.AnnouncementBean
import com.zenvetix.android.update.bean.AppInfoListResult
import com.zenvetix.android.update.bean.ConsultativeBean
import com.zenvetix.android.update.bean.ConsultativeDetailBean
import com.zenvetix.android.update.bean.ConsultativeRecordReq
import com.zenvetix.android.update.bean.DocumentDetailBean
import com.zenvetix.android.update.bean.DocumentListBean
import com.zenvetix.android.update.bean.HistoryVersionBean
import com.zenvetix.android.update.bean.InterveneConfigBean
import com.zenvetix.android.update.bean.ReqVersionBean
import com.zenvetix.android.update.bean.SplashPageBean
import com.zenvetix.android.update.bean.TerminalOptionsBean
import com.zenvetix.android.update.bean.UpdateOptionReq
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.http.TerminalConsoleService
import com.zenvetix.android.update.http.TerminalHeaderInterceptor
import com.zenvetix.android.update.http.TerminalHttpPageResult
import com.zenvetix.android.update.http.TerminalViewModel
import com.zenvetix.android.update.update.AppUpdateDialogFragment
import com.zenvetix.android.update.update.DownloadSilentManager
import com.zenvetix.android.update.utils.SpUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SortedMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The private constructor leaves the companion's lazy instance as the only way to get a manager,
 * so every caller shares the same options, client and dialog flag.
 */
class TerminalConsoleManager private constructor() {

    companion object {
        /**
         * With SYNCHRONIZED, the first getInstance call builds the instance under a lock, and
         * every later call returns that same object.
         */
        private val sInstance: TerminalConsoleManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            TerminalConsoleManager()
        }

        @JvmStatic
        fun getInstance(): TerminalConsoleManager = sInstance
    }


    /**
     * Receives readable messages from the update-check paths; while it is null, every invoke is
     * skipped by the safe call, so the messages are dropped.
     */
    var logCallBack: ((String) -> Unit)? = null
    /**
     * Read only inside init, where it sets the HTTP log level and the fileProvider warning, so
     * changing it after init has no effect on the client already built.
     */
    private var isDebug = false
    /**
     * The fallback base URL, replaced by setCurrentEnv, and used only when init builds Retrofit.
     */
    private var mBaseUrl: String? = "https://console.example/"
    private var mTerminalConsoleService: TerminalConsoleService? = null
    private var mRetrofit: Retrofit? = null
    /**
     * Formats the current time as a yyyy-MM-dd day string, the key for skip-day records, so a
     * record only matches checks made on the same calendar day in the device's time zone.
     */
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Set only by init; reading it earlier, for example through getAppKey or any request method,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var options: TerminalOptionsBean
    private var currentEnv: Int = 2
    /**
     * A JVM system property named terminal.console.baseUrl takes priority over mBaseUrl; either
     * way the value only matters at the moment init runs.
     */
    val baseUrl: String?
        get() = System.getProperty("terminal.console.baseUrl", mBaseUrl)
    /**
     * Throws until init has created the Retrofit instance.
     */
    val retrofit: Retrofit
        get() = mRetrofit ?: throw IllegalStateException("mRetrofit is null,Please init first")
    /**
     * Throws until init has created the service from Retrofit.
     */
    fun getTerminalConsoleService(): TerminalConsoleService = mTerminalConsoleService
            ?: throw IllegalStateException("mTerminalConsoleService is null,Please init first")

    /**
     * The provider is keyed to the activity, so repeated calls within one activity return the same
     * TerminalViewModel; NewInstanceFactory needs TerminalViewModel to have a no-argument
     * constructor.
     */
    private fun getViewModel(activity: FragmentActivity): TerminalViewModel {
        return ViewModelProvider(
            activity,
            ViewModelProvider.NewInstanceFactory()
        ).get(TerminalViewModel::class.java)
    }

    //是否正在展示升级弹框
    var updateDialogIsShowing = false


    //显示升级弹窗
    private fun showUpdateDialog(
        bean: VersionBean,
        clickByUser: Boolean = false,
        context: FragmentActivity
    ) {
        // A second dialog request while one is already shown is dropped, and only a log line and
        // the callback record it.
        if (updateDialogIsShowing) {
            Log.d(TerminalConsoleManager::class.java.name, "检测更新弹框已弹出，本次忽略")
            logCallBack?.invoke("检测更新弹框已弹出,本次弹框忽略弹出")
            return
        }
        // The flag is set before the dialog is shown and cleared only in the dismiss callback;
        // until that callback runs, all later checkUpdate calls return early.
        updateDialogIsShowing = true
        // Reads the download path, the provider path, the browser fallback and the market package
        // from options, so init must have run.
        val dialog = AppUpdateDialogFragment.newInstance(
            bean,
            clickByUser,
            options.apkFilePath,
            options.fileProviderPath,
            options.downFailOpenBrowser,
            options.customMarketPackage
        )
        dialog.show(context.supportFragmentManager, "updateDialog")
        dialog.dismissCallBack {
            updateDialogIsShowing = false
        }
    }

    /**
     * 检测应用升级
     * @param context FragmentActivity
     * @param bean ReqVersionBean? 更新应用额外参数 若不传则根据init的options取值
     * @param clickByUser Boolean 是否为用户主动点击检测更新
     * @param completeListener () -> Unit
     */
    fun checkUpdate(
        context: FragmentActivity,
        bean: ReqVersionBean? = null,
        clickByUser: Boolean = false,
        completeListener: (() -> Unit)? = null
    ) {
        // Checked before any request is made, so nothing goes over the network while the dialog is
        // up, and completeListener is not invoked on this path.
        if (updateDialogIsShowing) {
            Log.d(TerminalConsoleManager::class.java.name, "检测更新弹框已弹出，本次忽略")
            logCallBack?.invoke("检测更新弹框已弹出，本次请求忽略")
            return
        }
        // The ViewModel runs the request with the optional ReqVersionBean and reports back through
        // this callback; the strategy and skip logic below runs only in onSuccess.
        getViewModel(context).checkUpdate(bean, object : AbsTerminalHttpCallback<VersionBean>() {
            override fun onComplete() {
                completeListener?.invoke()
            }

            // Failures show a toast only for user-started checks, while automatic checks report
            // the error only to logCallBack.
            override fun onFailed(code: Int?, message: String?) {
                if (clickByUser) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
                logCallBack?.invoke("接口异常,异常code:${code},异常提示:${message}")
            }

            // A null bean means the server returned no newer version.
            override fun onSuccess(bean: VersionBean?) {
                // A user-started check ignores the strategy code and all skip records, so any
                // non-null bean opens the dialog.
                if (clickByUser) {
                    if (bean == null) logCallBack?.invoke("用户主动更新,已为最新版本")
                    //用户主动检测更新,没有新版本时给出提示
                    if (bean == null) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.update_dialog_newest_toast),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    showUpdateDialog(bean, clickByUser = true, context = context)
                } else {
                    // An automatic check first filters the bean by the strategy code and the skip
                    // records before it shows anything.
                    if (bean == null) logCallBack?.invoke("系统自身检测更新,已为最新版本")
                    if (bean == null) return
                    //升级策略 2-弱提示 3-不提示升级 4-静默下载
                    val strategy = bean.updateStrategy
                    // Code "3" never prompts. Code "2" stops if this version was marked skipped,
                    // then allows one prompt per version per day. Example: versionCode "120" and
                    // no record today, so getSkipDay is false, today's record is saved and the
                    // dialog opens; a second automatic check that same day returns at the skip-day
                    // branch.
                    if (strategy?.code == "3") {
                        //不提示升级
                        logCallBack?.invoke("系统自身检测更新,升级策略,不提示升级")
                        return
                    }
                    if (strategy?.code == "2") {
                        //弱提示 判断当前版本有没有跳过更新
                        bean.versionCode?.let { version ->
                            if (!version.isBlank() && SpUtils.getSkipVersion(version)) {
                                logCallBack?.invoke("系统自身检测更新,升级策略,弱提示,当前版本跳过更新")
                                //当前版本跳过更新
                                return
                            }
                        }
                        val toDay =
                            simpleDateFormat.format(Date(System.currentTimeMillis()))
                        if (SpUtils.getSkipDay(bean.versionCode.orEmpty(), toDay)) {
                            //当天跳过更新
                            logCallBack?.invoke("系统自身检测更新,升级策略,弱提示,当天跳过更新")
                            return
                        }
                        // The day is recorded before the dialog is shown, so it counts as prompted
                        // for today even if the user closes it without acting.
                        SpUtils.saveSkipDay(bean.versionCode.orEmpty(), toDay)
                    }
                    // Code "4" only starts a background download with no dialog; a null strategy
                    // or any other code falls through to the normal dialog.
                    if (strategy?.code == "4") {
                        //只调起静默下载
                        logCallBack?.invoke("系统自身检测更新,升级策略,静默下载")
                        DownloadSilentManager(
                            context,
                            options.apkFilePath,
                            bean
                        ).doWork()
                        return
                    }
                    showUpdateDialog(bean, clickByUser = false, context = context)
                }
            }
        })
    }


    /**
     * 静默检测应用升级
     * @param context FragmentActivity
     * @param bean ReqVersionBean? 更新应用额外参数 若不传则根据init的options取值
     * @param listener Function1<Boolean, Unit> true:可升级 false:不可升级
     */
    fun checkUpdateOnly(
        context: FragmentActivity,
        bean: ReqVersionBean? = null,
        listener: ((Boolean) -> Unit)
    ) {
        // Unlike checkUpdate, this has no dialog guard, no toast and no skip-day check, and a
        // failure reports false, just as "no update" does.
        getViewModel(context).checkUpdate(bean, object : AbsTerminalHttpCallback<VersionBean>() {

            override fun onFailed(code: Int?, message: String?) {
                Log.d(javaClass.name, "$code : $message")
                listener(false)
            }

            override fun onSuccess(bean: VersionBean?) {
                if (bean == null) {
                    listener(false)
                    return
                }
                //升级策略 2-弱提示 3-不提示升级
                val strategy = bean.updateStrategy?.code
                // Code "3" means no upgrade is offered.
                if (strategy == "3") {
                    listener(false)
                    return
                }
                // For code "2", only a version marked as skipped is reported as not upgradable;
                // the daily skip record is not consulted here.
                if (strategy == "2") {
                    bean.versionCode?.let { version ->
                        if (!version.isBlank() && SpUtils.getSkipVersion(version)) {
                            //当前版本跳过更新
                            listener(false)
                            return
                        }
                    }
                }
                // Any other non-null result, including code "4" or a null strategy, counts as
                // upgradable.
                listener(true)
            }

        })
    }

    /**
     * 应用升级检测 返回VersionBean?
     * @param context FragmentActivity
     * @param bean ReqVersionBean?
     * @param listener Function1<VersionBean?, Unit>
     */
    fun checkUpdateOnlyStatus(
        context: FragmentActivity,
        bean: ReqVersionBean? = null,
        listener: ((VersionBean?) -> Unit)
    ) {
        // Reports the raw bean without applying strategy or skip rules; a failure and an
        // incomplete result both give null.
        getViewModel(context).checkUpdate(bean, object : AbsTerminalHttpCallback<VersionBean>() {

            override fun onFailed(code: Int?, message: String?) {
                Log.d(javaClass.name, "$code : $message")
                listener(null)
            }

            override fun onSuccess(bean: VersionBean?) {
                // A bean is passed on only if it has a non-empty versionCode and a non-null
                // updateStrategy.
                if (bean == null ||
                    TextUtils.isEmpty(bean.versionCode) ||
                    bean.updateStrategy == null
                ) {
                    listener(null)
                    return
                }
                listener(bean)
            }

        })
    }

    /**************************************************** 对外业务模块接口 ****************************************************/
    fun getAnnouncementInfoByCode(
        context: FragmentActivity,
        listener: AbsTerminalHttpCallback<List<AnnouncementBean>>
    ) {
        // Both codes come from options, so callers pass only the listener.
        getViewModel(context).getAnnouncementInfoByCode(
            options.appCode,
            options.productCode,
            listener
        )
    }

    fun getAppAdList(
        context: FragmentActivity,
        adCode: String,
        listener: AbsTerminalHttpCallback<AdsBean>
    ) {
        // Only the ad code comes from the caller; the app and product codes are taken from
        // options.
        getViewModel(context).getAdvertisingByCode(
            adCode,
            options.appCode,
            options.productCode,
            listener
        )
    }

    /**
     * Returns the key from the options passed to init, and throws if init has not run.
     */
    fun getAppKey(): String {
        return options.appKey
    }

    fun queryConsultativeByCode(
        context: FragmentActivity,
        code: String?,
        listener: AbsTerminalHttpCallback<ConsultativeBean>
    ) {
        // The product code comes from options; the caller's code is passed as is, including null.
        getViewModel(context).queryConsultativeByCode(options.productCode, code, listener)
    }

    fun getDownloadUrl(
        context: FragmentActivity,
        listener: AbsTerminalHttpCallback<VersionBean>
    ) {
        // Asks for the newest version by appCode alone, without the device details that
        // getVersionCheckReqMap adds for checkUpdate.
        getViewModel(context).getNewestVersion(options.appCode, listener)
    }

    /**
     * Returns the secret from options, under the same init precondition as getAppKey.
     */
    fun getSignKey(): String {
        return options.appSecret
    }

    /**
     * 启动页信息获取
     * @param context FragmentActivity
     * @param listener AbsTerminalHttpCallback<SplashPageBean>
     */
    fun getStartPageInfo(
        context: FragmentActivity,
        listener: AbsTerminalHttpCallback<SplashPageBean>
    ) {
        // Only the appCode from options is sent.
        getViewModel(context).getStartPageInfo(options.appCode, listener)
    }

    /**
     * 初始化版本检测SortedMap
     * @param bean ReqVersionBean?
     * @return SortedMap<String, Any?>
     */
    fun getVersionCheckReqMap(bean: ReqVersionBean? = null): SortedMap<String, Any?> {
        // Each field from the bean wins over the matching option, and the two fall back one field
        // at a time. Example: with bean null, versionCode is options.version, applicationCode is
        // options.appCode, and the last five entries hold null values.
        val version = bean?.versionCode ?: options.version
        val appCode = bean?.appCode ?: options.appCode
        // sortedMapOf keeps the String keys in natural order, so iteration runs applicationCode,
        // bitType, deviceNumber and so on. bitType is 1 when the device lists any 64-bit ABI, else
        // 0; systemVersion joins "Android" and the release string, and unitType joins brand and
        // model with "_".
        return sortedMapOf(
            "versionCode" to version,
            "applicationCode" to appCode,
            "systemType" to "Android",
            "deviceNumber" to options.deviceNumber,
            "bitType" to when {
                //是否64位
                Build.SUPPORTED_64_BIT_ABIS?.isNotEmpty() == true -> 1
                else -> 0
            },
            "systemVersion" to "Android" + Build.VERSION.RELEASE,
            "unitType" to Build.BRAND + "_" + Build.MODEL,
            "grayCoded" to bean?.grayCoded,
            "mobileNumber" to bean?.mobileNumber,
            "networkType" to bean?.networkType,
            "ipAddress" to bean?.ipAddress,
            "latitudeAndLongitude" to bean?.latitudeAndLongitude
        )
    }

    /**
     * 模块初始化
     * @param context Context
     */
    fun init(context: Context, options: TerminalOptionsBean) {
        // options and SpUtils are set up before the client, so the getters and skip records work
        // as soon as init returns.
        this.options = options
        SpUtils.init(context)
        // The logging interceptor is added as a network interceptor and sees requests after the
        // application-level header interceptor has run; its level is fixed from isDebug at this
        // moment.
        val clientBuilder = OkHttpClient.Builder()
        val logInterceptor = HttpLoggingInterceptor()
        logInterceptor.level =
            if (isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        val okHttpClient = clientBuilder
            .addNetworkInterceptor(logInterceptor)
            .addInterceptor(TerminalHeaderInterceptor())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
        // Retrofit rejects a base URL whose path does not end in "/"; each built-in URL ends that
        // way, and a system-property override must too.
        mRetrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
        // Calling init again builds a new client and service and replaces both references, so
        // setCurrentEnv followed by init switches the environment.
        mTerminalConsoleService = mRetrofit?.create(TerminalConsoleService::class.java)
        // The fileProvider reminder is printed only in debug mode, and only when no provider path
        // was given.
        if (isDebug) {
            if (options.fileProviderPath.isNullOrEmpty()) {
                Log.w(TerminalConsoleManager::class.java.name, "==================================================")
                Log.w(TerminalConsoleManager::class.java.name, "=             未设置自定义fileProvider             =")
                Log.w(TerminalConsoleManager::class.java.name, "=           确保你没有自定义的FileProvider          =")
                Log.w(TerminalConsoleManager::class.java.name, "=           如未自定义FileProvider请忽略            =")
                Log.w(TerminalConsoleManager::class.java.name, "==================================================")
            }
        }
    }

    /**
     * 查询应用列表
     * @param context FragmentActivity
     * @param applicationCodes List<String>?
     * @param systemTypes List<String>?
     * @param listener AbsTerminalHttpCallback<AppInfoListResult>
     */
    fun queryAppList(
        context: FragmentActivity,
        applicationCodes: List<String>? = null,
        systemTypes: List<String>? = listOf("H5"),
        listener: (AbsTerminalHttpCallback<AppInfoListResult>)
    ) {
        // systemTypes defaults to a list holding only "H5"; passing null explicitly sends null
        // instead of that default.
        getViewModel(context).queryAppList(
            options.productCode,
            applicationCodes,
            systemTypes,
            listener
        )
    }

    /**
     * 根据产品编码查询咨询信息列表
     * @param context FragmentActivity
     * @param listener AbsTerminalHttpCallback<List<ConsultativeDetailBean>>
     */
    fun queryConsultativeByProductCode(
        context: FragmentActivity,
        listener: (AbsTerminalHttpCallback<List<ConsultativeDetailBean>>)
    ) {
        // Only the product code from options is sent.
        getViewModel(context).queryConsultativeByProductCode(
            options.productCode,
            listener
        )
    }

    /**
     * 查询消息详情
     * @param context FragmentActivity
     * @param documentCode String
     * @param listener AbsTerminalHttpCallback<DocumentDetailBean>
     */
    fun queryDocumentDetail(
        context: FragmentActivity,
        documentCode: String,
        listener: (AbsTerminalHttpCallback<DocumentDetailBean>)
    ) {
        // The product code comes from options and the document code from the caller.
        getViewModel(context).queryDocumentDetail(
            options.productCode,
            documentCode,
            listener = listener
        )
    }

    /**
     * 查询消息列表
     * @param context FragmentActivity
     * @param listener AbsTerminalHttpCallback<List<DocumentListBean>>
     */
    fun queryDocumentList(
        context: FragmentActivity,
        listener: (AbsTerminalHttpCallback<List<DocumentListBean>>)
    ) {
        // The product code from options is the only request value.
        getViewModel(context).queryDocumentList(options.productCode, listener = listener)
    }

    /**
     * 客户端拦截配置
     * @param context FragmentActivity
     * @param appCode String? 不传则使用init的options中的appCode
     * @param interveneVersion Int? 不传则为-1
     * @param listener AbsTerminalHttpCallback<InterveneConfigBean>
     */
    fun queryInterveneConfigList(
        context: FragmentActivity,
        appCode: String? = null,
        interveneVersion: Int? = null,
        listener: (AbsTerminalHttpCallback<InterveneConfigBean>)
    ) {
        // A null appCode falls back to options.appCode, and a null interveneVersion is sent as -1.
        getViewModel(context).queryInterveneConfigList(
            appCode ?: options.appCode,
            interveneVersion ?: -1,
            listener = listener
        )
    }

    /**
     * 保存咨询点击记录
     * @param context FragmentActivity
     * @param list List<ConsultativeRecordReq>
     * @param callback AbsTerminalHttpCallback<Any?>?
     */
    fun saveConsultativeOperationRecord(
        context: FragmentActivity,
        list: List<ConsultativeRecordReq>,
        callback: AbsTerminalHttpCallback<Any?>? = null
    ) {
        // The callback may be null, for fire-and-forget saves, and it is passed to the ViewModel
        // unchanged.
        getViewModel(context).saveConsultativeOperationRecord(
            options.productCode,
            list,
            callback
        )
    }

    /**
     * 保存问题反馈
     * @param context FragmentActivity
     * @param problemType String
     * @param respondentsId String
     * @param respondentsTime String
     * @param problemTitle String
     * @param problemDetail String
     * @param listener AbsTerminalHttpCallback<Boolean>
     */
    fun saveProblemFeedback(
        context: FragmentActivity,
        problemType: String,
        respondentsId: String,
        respondentsTime: String,
        problemTitle: String,
        problemDetail: String,
        listener: AbsTerminalHttpCallback<Boolean>
    ) {
        // The app and product codes come from options; the five feedback strings are passed in the
        // order the ViewModel takes them.
        getViewModel(context).saveProblemFeedback(
            options.appCode,
            options.productCode,
            problemType,
            respondentsId,
            respondentsTime,
            problemTitle,
            problemDetail,
            listener
        )
    }

    /**
     * 设置当前环境
     * @param env Int 0:测试 1:UAT 其他:生产
     */
    fun setCurrentEnv(env: Int) {
        // Only mBaseUrl changes here, so the new environment takes effect at the next init, and
        // the system property still overrides it. Example: env 5 falls into else and selects the
        // production URL.
        currentEnv = env
        mBaseUrl = when (env) {
            0 -> {
                "http://test-api.example/"
            }
            1 -> {
                "https://uat-api.example/"
            }
            else -> {
                "https://api.example/"
            }
        }
    }

    /**
     * 是否是Debug模式 显示日志
     * @param debug Boolean
     */
    fun setDebug(debug: Boolean = false) {
        // Affects only the next init; an existing client keeps its log level.
        isDebug = debug
    }

    /**
     * 日志打印回调/默认不监听
     * @param callback Function1<String, Unit>?
     */
    fun setLogCallBackListener(callback: ((String) -> Unit)? = null) {
        // Passing null, the default, stops all log messages.
        logCallBack = callback
    }


    /**
     * 查询升级历史
     * @param context FragmentActivity
     * @param pageNum Int
     * @param pageSize Int
     * @param req UpdateOptionReq?
     * @param listener AbsTerminalHttpCallback<TerminalHttpPageResult<HistoryVersionBean>>
     */
    fun versionHistory(
        context: FragmentActivity,
        pageNum: Int = 1,
        pageSize: Int = 10,
        req: UpdateOptionReq? = null,
        listener: AbsTerminalHttpCallback<TerminalHttpPageResult<HistoryVersionBean>>
    ) {
        // Defaults ask for page 1 with 10 items; the appCode comes from options and req is passed
        // through, including null.
        getViewModel(context).versionHistory(
            options.appCode,
            pageNum,
            pageSize,
            req,
            listener
        )
    }
    /**************************************************** 对外业务模块接口 ****************************************************/

}
