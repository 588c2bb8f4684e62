/*
 * Hosts an AppUpdateDialog inside a DialogFragment. newInstance packs the version data and options
 * into the arguments Bundle, and onCreateDialog unpacks them under the same keys, with defaults,
 * to build the dialog with this fragment as its host. onActivityResult forwards the
 * install-permission result to the dialog, and the callback set by dismissCallBack runs when the
 * dialog is cancelled or dismissed.
 */
package com.zenvetix.android.update.update

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.enum_.PlanBEnum

class AppUpdateDialogFragment() : DialogFragment() {

    companion object {
        /**
         * 实例化升级提示框
         * @param checkByUser 是否用户手动操作触发的升级
         * @param fileProviderPath 使用fileProvider方案时的路径
         * @param customMarketPackage 自定义跳转市场包名
         */
        fun newInstance(
            data: VersionBean,
            checkByUser: Boolean = false,
            apkFilePath: String = "",
            fileProviderPath: String? = null,
            downFailOpenBrowser: PlanBEnum = PlanBEnum.NONE,
            customMarketPackage: String? = null
        ): AppUpdateDialogFragment {
            val args = Bundle()
            // Keys here must match the ones read in onCreateDialog; the fragment reads its inputs
            // only from this Bundle.
            args.putSerializable("data", data)
            args.putBoolean("checkByUser", checkByUser)
            args.putString("apkFilePath", apkFilePath)
            args.putString("fileProviderPath", fileProviderPath)
            args.putSerializable("downFailOpenBrowser", downFailOpenBrowser)
            args.putString("customMarketPackage", customMarketPackage)
            val fragment = AppUpdateDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set through dismissCallBack; null means nothing runs on cancel or dismiss.
     */
    private var callback: (() -> Unit)? = null
    fun dismissCallBack(callback: () -> Unit) {
        this@AppUpdateDialogFragment.callback = callback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a granted install-permission request triggers installation; any other result goes
        // to the base class.
        if (requestCode == AppUpdateDialog.APP_UPDATE_INSTALL_REQ && resultCode == Activity.RESULT_OK) {
            //用户授权了安装应用权限，自动安装
            val dialog = dialog as AppUpdateDialog
            dialog.installApk()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = arguments
        // Requires creation through newInstance: with no arguments the cast of null throws.
        val data: VersionBean = arguments?.getSerializable("data") as VersionBean
        val checkByUser: Boolean = arguments!!.getBoolean("checkByUser")
        val apkFilePath = arguments.getString("apkFilePath") ?: ""
        // A null fileProviderPath passed to newInstance arrives here as an empty string.
        val fileProviderPath = arguments.getString("fileProviderPath") ?: ""
        val customMarketPackage = arguments.getString("customMarketPackage") ?: ""
        // A missing or unreadable value falls back to PlanBEnum.NONE.
        val downFailOpenBrowser: PlanBEnum =
            arguments.getSerializable("downFailOpenBrowser") as? PlanBEnum
                ?: PlanBEnum.NONE
        return AppUpdateDialog(
            this,
            data,
            checkByUser,
            apkFilePath,
            fileProviderPath,
            downFailOpenBrowser,
            customMarketPackage
        )
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The platform dialog follows a cancel with a dismiss, so after a cancel the callback runs
        // a second time from onDismiss.
        callback?.run { this.invoke() }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback?.run { this.invoke() }
    }

    /**
     * 通过反射重置mDismissed和mShownByMe状态后再提交添加事务
     */
    override fun show(manager: FragmentManager, tag: String?) {
        // Sets by reflection the private DialogFragment state that the base show() would set, so
        // the base class treats the dialog as shown by itself and not dismissed; getDeclaredField
        // throws if these fields are absent.
        val mDismissedField = DialogFragment::class.java.getDeclaredField("mDismissed")
        mDismissedField.isAccessible = true
        mDismissedField.set(this, false)

        val mShownByMeField = DialogFragment::class.java.getDeclaredField("mShownByMe")
        mShownByMeField.isAccessible = true
        mShownByMeField.set(this, true)

        val ft = manager.beginTransaction()
        ft.add(this, tag)
        // A plain commit throws IllegalStateException if the manager has already saved its state.
        ft.commit()
    }
}
