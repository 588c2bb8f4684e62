/*
 * Hosts a JtWebView page whose URL arrives as an intent extra: initData loads it, initView
 * connects the progress bar and styles the system bars, and initViewModel binds a JtWebViewModel
 * to the layout. Back presses go to the web view first, and the default back behaviour runs only
 * when the web view reports that it did not handle them.
 */
package com.zenvetix.android.sandbox.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.zenvetix.android.sandbox.R
import com.zenvetix.android.sandbox.databinding.ActivityJtWebContainerBinding

class JtWebActivity :
    BaseWebActivity<ActivityJtWebContainerBinding, JtWebViewModel>(ActivityJtWebContainerBinding::inflate) {

    private lateinit var viewModel: JtWebViewModel

    override fun initData() {
        // A missing extra becomes an empty string. The URL goes straight to loadUrl, so it skips
        // the handleUrl rewriting that JtWebView.load applies.
        val url = intent.getStringExtra(URL_KEY) ?: ""
        binding.jtWv.loadUrl(url)
    }

    override fun initView() {
        binding.jtWv.apply {
            setProgressBar(binding.jtWvProgress)
        }
        setTheme()
    }

    /**
     * With the defaults, content fits the system windows, status bar icons are dark and the
     * navigation bar uses the white colour resource.
     */
    fun setTheme(isFullScreen: Boolean = false, isDarkFont: Boolean = true, navigationBarColor: Int = R.color.navigation_white) {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .fitsSystemWindows(!isFullScreen)
            .navigationBarColor(navigationBarColor)
            .statusBarDarkFont(isDarkFont)
            .init()
    }

    override fun initViewModel() {
        binding.lifecycleOwner = this
        viewModel = ViewModelProvider(this)[JtWebViewModel::class.java]
        binding.viewModel = viewModel
    }


    /**
     * super.onBackPressed runs inside the callback, so it can run later, once the web view's
     * JavaScript check completes.
     */
    override fun onBackPressed() {
        binding.jtWv.onBack {
            Log.i("JtWebSandboxClient", "onBackPressed $it")
            if (!it) {
                super.onBackPressed()
            }
        }
    }

    companion object {

        /**
         * This is the name of the handler the page registers to receive native calls. JtWebView
         * checks for it before every such call.
         */
        const val JT_NATIVE_CALL_H5_API = "jtNativeCallH5Api"
        const val URL_KEY = "URL_KEY"

        /**
         * startActivityForResult is used only for an Activity context with a requestCode. Any
         * other context gets FLAG_ACTIVITY_NEW_TASK, and its requestCode is ignored.
         */
        fun start(context: Context, url: String, requestCode: Int? = null) {
            val intent = Intent(context, JtWebActivity::class.java)
            intent.putExtra(URL_KEY, url)
            if (context is Activity) {
                if (requestCode != null) {
                    context.startActivityForResult(intent, requestCode)
                    return
                }
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
