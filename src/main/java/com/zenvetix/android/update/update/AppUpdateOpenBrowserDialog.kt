/*
 * Asks the user whether to open the version's download link outside the app after a failed
 * download. The init block inflates the layout, sizes the window to full width and centres it,
 * then wires both buttons; each one dismisses the dialog first. show skips display when its
 * Activity is finishing or destroyed.
 */
package com.zenvetix.android.update.update

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.zenvetix.android.update.R
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.databinding.DialogAppOpenBrowserBinding

/**
 * 下载失败打开浏览器下载对话框
 */
class AppUpdateOpenBrowserDialog(private val mContext: Context, private var data: VersionBean) :
    Dialog(mContext, R.style.UpdateAppDialogStyle) {

    private var viewBinding: DialogAppOpenBrowserBinding =
        DialogAppOpenBrowserBinding.inflate(LayoutInflater.from(mContext))

    init {
        setContentView(viewBinding.root)

        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
        viewBinding.run {
            tvCancel.setOnClickListener { this@AppUpdateOpenBrowserDialog.dismiss() }
            tvOpen.setOnClickListener {
                this@AppUpdateOpenBrowserDialog.dismiss()
                runCatching {
                    val openIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(data.downloadLink))
                    context.startActivity(openIntent)
                }.onFailure {
                    it.printStackTrace()
                }
            }
        }
    }

    override fun show() {
        runCatching {
            if (mContext is Activity) {
                // Showing a dialog on a finishing or destroyed Activity would throw, so the call
                // returns early instead.
                if (mContext.isFinishing || mContext.window == null || mContext.isDestroyed) {
                    return
                }
            }
            super.show()
        }.onFailure {
            it.printStackTrace()
        }
    }
}
