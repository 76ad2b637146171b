/*
 * Settings screen. On init it shows the cache directory's size and shows the cancel-account row
 * only while a user is stored in SharedPreferencesUtils. Cancelling goes through a confirm dialog
 * and then a server request with the stored user's id and token. Only a reply with code 200 clears
 * the stored user and closes the screen; any other reply, or a network failure, only shows a
 * toast.
 */
package com.welvobex.watermark.ui.mine

import android.app.Dialog
import android.view.View
import com.welvobex.watermark.R
import com.welvobex.watermark.network.exception.OkHttpException
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.ui.base.BaseActivity
import com.welvobex.watermark.ui.dialog.TipsDialog
import com.welvobex.watermark.ui.model.CommonModel
import com.welvobex.watermark.utils.DataCleanManager
import com.welvobex.watermark.utils.SharedPreferencesUtils
import com.welvobex.watermark.utils.Tools
import kotlinx.android.synthetic.main.activity_settings.*

/**
 * Cache size with clearing, and account cancellation while a user is stored.
 */
class SettingsActivity : BaseActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.activity_settings
    }

    override fun initData() {
    }

    override fun init() {
        super.init()
        tv_title.text = "设置"
        initViewsWithClick(R.id.iv_back, R.id.ll_settings_cache, R.id.ll_settings_cancel)
        showCacheSize()
        ll_settings_cancel.visibility =
            if (SharedPreferencesUtils.getUserBean() != null) View.VISIBLE else View.GONE
    }

    private fun showCacheSize() {
        tv_settings_cache.text = DataCleanManager.getCacheSize(cacheDir)
    }

    override fun onViewClick(v: View?) {
        when (v!!.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.ll_settings_cache -> {
                // The size is read again after cleaning, so the label matches what is left.
                DataCleanManager.cleanInternalCache()
                showCacheSize()
            }
            R.id.ll_settings_cancel -> {
                showCancelDialog()
            }
        }
    }

    private fun showCancelDialog() {
        val dialog = TipsDialog(this)
        dialog.setData("注销账号", "注销后账号的会员和保存次数都将清空且无法恢复，确定要注销吗？")
        dialog.setOnCancelListener("取消", object : TipsDialog.IOnCancelListener {
            override fun onClick(dialog: Dialog) {
                dialog.cancel()
            }
        })
        // Confirm dismisses the dialog before sending the request; the cancel button only closes
        // the dialog.
        dialog.setOnComfirmListener("确定注销", object : TipsDialog.IOnComfirmListener {
            override fun onClick(dialog: Dialog) {
                dialog.dismiss()
                cancelAccount()
            }
        })
        dialog.show()
    }

    private fun cancelAccount() {
        // Nothing is sent when no user is stored at this point.
        val user = SharedPreferencesUtils.getUserBean() ?: return
        HttpsManager.cancelAccount(user.id, user.token, object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                // The cast expects the request to return a CommonModel. Any code other than 200
                // keeps the account and shows the server's message.
                val model = resultObj as CommonModel
                if (model.code == 200) {
                    // Cleared before closing, so the Mine tab resumes logged out.
                    SharedPreferencesUtils.setUserBean(null)
                    Tools.showToast(model.msg)
                    finish()
                } else {
                    Tools.showToast(model.msg)
                }
            }

            override fun onFailure(reasonObj: Any?) {
                // The failure reason is treated as an OkHttpException, and its msg is shown as
                // text.
                val msg = (reasonObj as OkHttpException).msg
                Tools.showToast(msg.toString())
            }
        })
    }
}
