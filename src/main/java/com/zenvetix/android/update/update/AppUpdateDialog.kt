/*
 * Shows a non-cancelable update prompt for one VersionBean and drives it to either a store link,
 * an APK download through DownloadManager, or installing an APK that is already on disk. The init
 * block inflates the layout, locks cancellation, works out the target APK path and then wires the
 * views. hasSilentFile and downloadFinish decide whether the update button downloads or installs.
 * The download listener swaps the button row for a progress row and, on success, calls installApk.
 * installApk checks the archive's package name before handing it to the system installer. Any
 * dismiss also cancels the pending download for the same link and path.
 */
package com.zenvetix.android.update.update

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.FileProvider

import com.zenvetix.android.download.DownloadListener
import com.zenvetix.android.download.DownloadManager
import com.zenvetix.android.download.db.DbHolder
import com.zenvetix.android.update.R
import com.zenvetix.android.update.TerminalConsoleManager
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.databinding.DialogAppDialogBinding
import com.zenvetix.android.update.enum_.PlanBEnum
import com.zenvetix.android.update.utils.DownLoadFileUtil
import com.zenvetix.android.update.utils.SpUtils

import java.io.File
import java.math.BigDecimal

/**
 * 普通dialog样式
 */
@SuppressLint("SetTextI18n")
class AppUpdateDialog(
    private val updateDialogFragment: AppUpdateDialogFragment,
    private val data: VersionBean,
    private val checkByUser: Boolean=false,
    private val apkFilePath: String="",
    private val fileProviderPath: String?=null,
    private val downFailOpenBrowser: PlanBEnum = PlanBEnum.NONE,
    private val customMarketPackage: String?=null
): Dialog(updateDialogFragment.requireContext(), R.style.UpdateAppDialogStyle) {

    private lateinit var viewBinding: DialogAppDialogBinding
    private var pathRoot: String? = null         //下载地址根目录
    private var apkFile: File? = null            //apk文件
    private var mTaskId: Long? = null
    private val tag = "AppUpdateDialog"
    /**
     * Set in initView only when a finished silent download for this version is found; it makes the
     * update button and installApk use that file instead of apkFile.
     */
    private var hasSilentFile=false     //静默文件存在  存在的话 走安装路线
    /**
     * Set in complete(); after that, pressing the update button installs the file instead of
     * downloading it again.
     */
    private var downloadFinish=false    //是否已经下载完成
    /**
     * Toggled by the llSkip row; read only by the cancel button, and only for non-user checks with
     * strategy "2".
     */
    private var skipSelect=false

    init {
        viewBinding = DialogAppDialogBinding.inflate(LayoutInflater.from(context))
        setContentView(viewBinding.root)
        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
        // Both the fragment and the dialog are made non-cancelable, so back presses and outside
        // taps do nothing; only the cancel button or an explicit dismiss closes it.
        updateDialogFragment.isCancelable = false
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        DownloadManager.getInstance().clear()
        // apkFile is resolved here, before any button can be pressed; if there is no external
        // cache dir, it stays null.
        initFilePath(context)
        initView(context)
    }


    //获取网络可用状态
    private fun getNetStatus(context: Context): Boolean {
        // Returns false for a missing manager, and also when there is no active network or no
        // capabilities. Below M it relies on the older connected flag. Otherwise it needs only the
        // INTERNET capability, not a validated connection.
        val manager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (manager == null) {
            return false
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val networkInfo = manager.activeNetworkInfo
            return networkInfo?.isConnected ?: false
        }
        val network = manager.activeNetwork ?: return false
        val capabilities =manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * 跳转谷歌市场
     * 传入的地址 市场：market://details?id= 会直接打开市场内链接
     */
    private fun goGoogleMarket() {
        try {
            val uri = Uri.parse(data.downloadLink)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // A null or blank customMarketPackage falls back to the Play Store package.
            val marketPackage = customMarketPackage?.run {
                if(this.isBlank())
                    "com.android.vending"
                else this
            } ?: "com.android.vending"
            intent.setPackage(marketPackage)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            // For example, when no app in that package handles the link, startActivity throws; the
            // error is logged and shown as a toast.
            TerminalConsoleManager.getInstance().logCallBack?.invoke("跳转谷歌应用市场报错,原因:${e.message}")
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The cancel button and its divider are hidden together, so no orphan divider is left.
     */
    private fun hideCancel(){
        viewBinding.btnCancel.visibility = View.GONE
        viewBinding.viewLine.visibility = View.GONE
    }

    /**
     * 下载地址文件地址
     */
    private fun initFilePath(context: Context) {
        //初始化下载的文件路径
        pathRoot = context.externalCacheDir?.absolutePath
        if (!pathRoot.isNullOrBlank()) {
            val apkFolder = "$pathRoot/ApkFile/"
            //创建文件
            if (!File(apkFolder).exists()) {
                File(apkFolder).mkdirs()
            }
            //文件名带上版本号后缀
            val fileName = "${apkFolder}${apkFilePath}_${data.versionCode}.apk"
            apkFile = File(fileName)
            Log.d(tag,apkFile?.path ?: "")
        }
    }

    //初始化视图
    private fun initView(context: Context) {

        viewBinding.tvVersion.text = data.versionCode
        // Tapping the version text opens downloadLink in any app that can view it; failures are
        // only logged.
        viewBinding.tvVersion.setOnClickListener {
            kotlin.runCatching {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(data.downloadLink)
                context.startActivity(intent)
            }.onFailure {
                TerminalConsoleManager.getInstance().logCallBack?.invoke("用户点击版本号跳转浏览器下载报错,报错的原因,${it.message}")
                it.printStackTrace()
            }
        }

        //版本介绍设置滚动
        viewBinding.tvContent.text = data.updatePresentation
        viewBinding.tvContent.movementMethod = ScrollingMovementMethod.getInstance()

        viewBinding.btnCancel.setOnClickListener {
            TerminalConsoleManager.getInstance().logCallBack?.invoke("用户取消更新")
            // The version is remembered as skipped only when the dialog was not opened by the
            // user, strategy is "2" and the box is ticked. The dismiss below then cancels any
            // download.
            if(!checkByUser && data.updateStrategy?.code.equals("2") && skipSelect){
                TerminalConsoleManager.getInstance().logCallBack?.invoke("用户取消更新,并勾选了弱提示跳过当前版本更新")
                data.versionCode?.run { SpUtils.saveSkipVersion(this) }
            }
            dismiss()
        }

        // The file counts as complete only if the database record, keyed by a digest of link plus
        // path, shows downloadLocation equal to size.
        val silentFile = DownLoadFileUtil.getSilentFile(context,apkFilePath,data.versionCode)
        if(silentFile.exists()){
            val sqliteDownload = DbHolder(context)
            val fileInfo = sqliteDownload.getFileInfo(DownloadManager.digest(data.downloadLink + silentFile.absolutePath))
            if(fileInfo != null && fileInfo.downloadLocation ==fileInfo.size) {     //当前文件已经下载完成
                TerminalConsoleManager.getInstance().logCallBack?.invoke("本地已存在该文件，当前认定${data.versionCode}已经静默下载完成")
                Log.d(tag,"本地已存在该文件，当前认定${data.versionCode}已经静默下载完成")
                hasSilentFile=true
                viewBinding.btnCancel.text = context.getString(R.string.update_dialog_install_skip)
                viewBinding.btnUpdate.text = context.getString(R.string.update_dialog_install_rightnow)
                viewBinding.tvSilentHint.visibility = View.VISIBLE
            }
        }

        //更新按钮
        viewBinding.btnUpdate.setOnClickListener {
            // A blank link only logs; the user gets no visible feedback.
            if (data.downloadLink.isNullOrBlank()){
                TerminalConsoleManager.getInstance().logCallBack?.invoke("下载连接返回为空,无法下载")
            }else{
                // Links starting with "market" go to the store. Any other link downloads, unless a
                // finished file already exists, in which case it installs.
                if(data.downloadLink?.startsWith("market") == true){    //传入的下载地址是市场
                    TerminalConsoleManager.getInstance().logCallBack?.invoke("当前版本为跳转谷歌市场")
                    goGoogleMarket()
                }else{
                    if(!hasSilentFile && !downloadFinish){
                        update()
                    }else{
                        TerminalConsoleManager.getInstance().logCallBack?.invoke("已下载完成,直接安装,不再进行下载")
                        installApk()
                    }
                }
            }
        }

        // When the check was not user-initiated, code "0" removes cancel (forced update) and code
        // "2" shows the skip checkbox. Any other case keeps cancel without skip.
        if(!checkByUser){   //非用户主动检查更新
            if(data.updateStrategy?.code.equals("0")) hideCancel()     //强制更新
            else if(data.updateStrategy?.code.equals("2")){     //弱提示支持跳过
                viewBinding.llSkip.visibility = View.VISIBLE
                viewBinding.llSkip.setOnClickListener {
                    skipSelect = !skipSelect
                    // The checkbox background and the tick icon both follow skipSelect.
                    viewBinding.llSkipIvBg.setBackgroundResource(if (skipSelect)
                        R.drawable.update_dialog_cb_select
                    else R.drawable.update_dialog_cb_nor
                    )
                    viewBinding.ivSkip.visibility = if(skipSelect) View.VISIBLE else View.GONE
                }
            }
        }
    }

    //下载的情况下处理浮点情况
    private fun round(str: String): String {
        // Strings without a dot pass through unchanged. Otherwise the value is rounded half-up to
        // two places, for example "12.345" becomes "12.35".
        if (!str.contains(".")) return str
        val bigDecimal = BigDecimal(str)
        val rounded = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
        return rounded.toString()
    }

    private fun update() {
        //链接校验
        if (data.downloadLink.isNullOrBlank() ||
            data.downloadLink?.let { Uri.parse(it) }?.path?.let { !it.endsWith(".apk") } == true
        ) {
            Toast.makeText(context, context.getString(R.string.update_dialog_url_error), Toast.LENGTH_SHORT).show()
            TerminalConsoleManager.getInstance().logCallBack?.invoke("链接配置异常,无法更新")
            return
        }
        //网络校验
        if (!getNetStatus(context)) {
            Toast.makeText(context, context.getString(R.string.update_dialog_network_error), Toast.LENGTH_SHORT).show()
            TerminalConsoleManager.getInstance().logCallBack?.invoke("网络异常,无法更新")
            return
        }
        //初始化进度
        viewBinding.tvProgress.text = "0"
        viewBinding.llUpdateBtn.visibility = View.GONE
        viewBinding.llLoading.visibility = View.VISIBLE

        //开始更新
        DownloadManager.getInstance().download(
            context,
            data.downloadLink,
            apkFile?.absolutePath,
            object : DownloadListener {
                // Restores the button row, marks the download finished and starts installing
                // straight away.
                override fun complete() {
                    TerminalConsoleManager.getInstance().logCallBack?.invoke("下载成功")
                    Log.e(tag, "下载完成")
                    mTaskId = null
                    downloadFinish=true
                    viewBinding.llUpdateBtn.visibility = View.VISIBLE
                    viewBinding.llLoading.visibility = View.GONE  //进度条
                    viewBinding.btnUpdate.text = context.getString(R.string.update_dialog_install_rightnow)
                    //接下来触发安装
                    installApk()
                }

                // Restores the button row first, so the user can retry by pressing update again.
                override fun onFail(error: String?) {
                    viewBinding.llUpdateBtn.visibility = View.VISIBLE
                    viewBinding.llLoading.visibility = View.GONE
                    Log.e(tag, error ?: "下载失败")
                    fun showDownloadErrorToast() {
                        TerminalConsoleManager.getInstance().logCallBack?.invoke("下载失败,吐司提示,失败原因:$error")
                        Toast.makeText(
                            context,
                            error ?: context.getString(R.string.update_dialog_download_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // NONE shows a toast. DIALOG_HINT opens the browser dialog only while the
                    // progress text still reads "0"; once a nonzero percent has been shown, a
                    // failure shows neither a toast nor a dialog. Other values do nothing.
                    when (downFailOpenBrowser) {
                        //第一套预案 直接显示吐司提示
                        PlanBEnum.NONE -> {
                            showDownloadErrorToast()
                        }

                        //第二套预案 弹框提示跳转浏览器下载
                        PlanBEnum.DIALOG_HINT -> {
                            //若下载进度信息没有
                            if(viewBinding.tvProgress.text.toString() == "0"){
                                TerminalConsoleManager.getInstance().logCallBack?.invoke("下载失败,触发弹框提示跳转浏览器预案")
                                AppUpdateOpenBrowserDialog(context, data).show()
                            }
                        }

                        else -> {}
                    }
                }

                override fun onProgress(total: Long, current: Long) {
                    Log.e(tag, "$total,$current")
                    // Checking total avoids dividing by zero. With integer math, 512 of 2048 bytes
                    // gives 25.
                    if(total>0){
                        val percent = current * 100 / total
                        viewBinding.tvProgress.text = round("$percent")
                    }
                }

                // Only logged; the UI is left as it is.
                override fun repeat() {
                    Log.e(tag,"下载重复")
                }

            })
    }

    /**
     * Every close path, including cancel and skip, stops the download for this link and file
     * before the dialog goes away.
     */
    override fun dismiss() {
        //取消文件下载
        DownloadManager.getInstance().cancel(data.downloadLink,apkFile?.absolutePath)
        super.dismiss()
    }

    //安装
    fun installApk() {
        // Uses the silent file when one was found, otherwise apkFile; a null target is logged and
        // installation stops.
        val targetFile = if (hasSilentFile) DownLoadFileUtil.getSilentFile(context,apkFilePath,data.versionCode) else apkFile
        if(targetFile==null) TerminalConsoleManager.getInstance().logCallBack?.invoke("安装报错,报错原因:目标文件找不到")
        if (targetFile == null) {
            return
        }
        kotlin.runCatching {
            // This return leaves installApk itself, because runCatching is inline.
            val packageManager = context.packageManager ?: return
            // If the archive cannot be parsed, packageInfo is null and nothing happens, with no
            // log.
            val packageInfo = packageManager.getPackageArchiveInfo(targetFile.absolutePath,0)
            packageInfo?.run {
                //获取包名进行校验
                val packageName=this.packageName
                // The APK must declare the same package name as the running app, or it is not
                // installed.
                if (!TextUtils.equals(packageName, context.packageName)) {
                    TerminalConsoleManager.getInstance().logCallBack?.invoke("安装报错,报错原因:包名不匹配")
                    Log.e(tag,"包名不对，下载的包名$packageName，应用自身包名${context.packageName}")
                    return
                }
                //适配8.0 需要先授予未知应用安装权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                    !packageManager.canRequestPackageInstalls() ) {
                    val uri = Uri.parse("package:${context.packageName}")
                    updateDialogFragment.startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri), APP_UPDATE_INSTALL_REQ)
                    TerminalConsoleManager.getInstance().logCallBack?.invoke("安装报错,报错原因:未知应用权限未打开")
                    return
                }
                //正常的路线开始安装
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val uri: Uri
                // From N on, a FileProvider content URI is used, with read and write grants. The
                // authority is fileProviderPath if it is non-empty, otherwise
                // "<package>.fileprovider". It must match a provider declared in the manifest, or
                // getUriForFile throws and onFailure logs the error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    val authority = fileProviderPath?.takeIf { it.isNotEmpty() } ?: "${context.packageName}.fileprovider"
                    uri = FileProvider.getUriForFile(context, authority, targetFile)
                } else {
                    // Before N, a plain file URI is passed directly.
                    uri = Uri.fromFile(targetFile)
                }
                intent.setDataAndType(
                    uri,
                    "application/vnd.android.package-archive"
                )
                context.startActivity(intent)
            }
        }.onFailure {
            TerminalConsoleManager.getInstance().logCallBack?.invoke("安装报错,报错原因:${it.message}")
            it.printStackTrace()
        }
    }

    companion object {
        /**
         * Request code for the unknown-sources settings screen; its result is delivered to
         * updateDialogFragment.
         */
        const val APP_UPDATE_INSTALL_REQ=911
    }


}
