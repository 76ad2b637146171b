/*
 * Shows a grid of video and image editing buttons that only work once the user is logged in.
 * onResume refreshes the isLogined flag, by an asynchronous server check when a user is stored, or
 * by clearing it when none is. A click either starts a file or image picker with a function code
 * or shows a dialog that leads to LoginActivity. The picker hands the chosen path back to
 * onSelectedFile together with that code. onSelectedFile reports the code to the server and opens
 * the matching screen with the path and code in a Bundle.
 */
package com.welvobex.watermark.ui.videoclip

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View

import com.welvobex.watermark.R
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.ui.base.BaseFragment
import com.welvobex.watermark.ui.dialog.TipsDialog
import com.welvobex.watermark.ui.login.LoginActivity
import com.welvobex.watermark.ui.model.LoginModel
import com.welvobex.watermark.utils.ActivityManager
import com.welvobex.watermark.utils.SharedPreferencesUtils
import com.welvobex.watermark.utils.Tools

class VideoClipFragment : BaseFragment() {
    /**
     * Starts false and becomes true only after checkLogin gets code 200, so clicks made before the
     * reply arrives still show the login dialog.
     */
    private var isLogined = false
    override fun getLayoutResId(): Int {
        return R.layout.fragment_videoclip
    }

    override fun init() {
        super.init()
        // Every id registered here needs a branch in onViewClick; an id without one is accepted
        // but does nothing.
        initViewsWithClick(R.id.btn_clip_watermark, R.id.btn_clip_imgwatermark, R.id.btn_clip_formatConver, R.id.btn_clip_clipping, R.id.btn_clip_editor, R.id.btn_clip_speed,R.id.btn_clip_mirror)
    }

    override fun initData() {

    }

    /**
     * The numbers passed to selectFile/selectImage come back as funType in onSelectedFile, so both
     * when blocks must use the same codes. view!! throws if the click arrives with a null view.
     */
    override fun onViewClick(view: View?) {
        if (isLogined) {
            when (view!!.id) {
                //视频加水印
                R.id.btn_clip_watermark -> {
                    selectFile(2)
                }
                //图片加水印
                R.id.btn_clip_imgwatermark -> {
                    selectImage(3)
                }
                //视频格式转化
                R.id.btn_clip_formatConver -> {
                    selectFile(8)
                }
                //视频裁剪
                R.id.btn_clip_clipping -> {
                    selectFile(4)
                }
                //在线剪辑
                R.id.btn_clip_editor -> {
                    selectFile(5)
                }
                //视频变速
                R.id.btn_clip_speed -> {
                    selectFile(7)
                }
                //视频镜像
                R.id.btn_clip_mirror -> {
                    selectFile(6)
                }

            }
        } else {
            //弹框提示登录
            showTipsDialog()
        }
    }

    override fun onSelectedFile(filePath: String?, funType: Int) {
        // The path and code travel to the started activity under the keys "filePath" and
        // "funType".
        var bundle = Bundle()
        bundle.putString("filePath", filePath)
        bundle.putInt("funType", funType)
        // Runs before the when block, so the code is reported even if it matches no branch.
        HttpsManager.appStates(funType, 2)
        // Codes 2, 4, 5, 6 and 7 all open ProcessActivity and differ only by the funType in the
        // bundle. Code 3 opens ImgWaterMarkActivity and code 8 opens ConvertFormatActivity. Any
        // other code starts nothing.
        when (funType) {
            2 -> {//视频加水印
                ActivityManager.go2Activity(activity, ProcessActivity::class.java, bundle)
            }
            3 -> {//图片加水印
                ActivityManager.go2Activity(activity, ImgWaterMarkActivity::class.java, bundle)
            }
            4 -> {//裁剪
                ActivityManager.go2Activity(activity, ProcessActivity::class.java, bundle)
            }
            5 -> {//在线剪辑
                ActivityManager.go2Activity(activity, ProcessActivity::class.java, bundle)
            }
            6 -> {//视频镜像
                ActivityManager.go2Activity(activity, ProcessActivity::class.java, bundle)
            }
            7 -> {//视频变速
                ActivityManager.go2Activity(activity, ProcessActivity::class.java, bundle)
            }
            8 -> {//格式转换
                ActivityManager.go2Activity(activity, ConvertFormatActivity::class.java, bundle)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecking on every resume means the flag is refreshed after returning from
        // LoginActivity; with no stored user it is cleared without a network call.
        if (SharedPreferencesUtils.getUserBean() != null) {
            checkLogin()
        } else {
            isLogined = false
        }
    }

    /*
检查是否登录
*/
    private fun checkLogin() {

        var id: Int = SharedPreferencesUtils.getUserBean().id
        var token: String = SharedPreferencesUtils.getUserBean().token
        HttpsManager.checkLogin(id, token, object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                var loginModel = resultObj as LoginModel
                // A code other than 200 or 500 leaves isLogined as it was; code 500 also shows the
                // server's message.
                if (loginModel.code == 200) {
                    isLogined = true
                } else if (loginModel.code == 500) {
                    isLogined = false
                    Tools.showToast(loginModel.msg)
                }

            }

            // A failed request only logs, so isLogined keeps its previous value, for example true
            // from an earlier resume.
            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG", reasonObj.toString())
            }

        })

    }

    /*
提示需要登录
 */
    private fun showTipsDialog() {
        // activity!! requires the fragment to be attached when a click arrives.
        var dialog: TipsDialog = TipsDialog(activity!!)
        dialog.setData("温馨提示", "为了给您更贴心的服务，请登录后再使用哦~")
        dialog.setOnCancelListener("取消", object : TipsDialog.IOnCancelListener {
            override fun onClick(dialog: Dialog) {
                dialog.cancel()
            }
        })
        // The dialog is dismissed before LoginActivity starts; on return, onResume runs checkLogin
        // again.
        dialog.setOnComfirmListener("去登录", object : TipsDialog.IOnComfirmListener {
            override fun onClick(dialog: Dialog) {
                dialog.dismiss()
                //去登录
                ActivityManager.go2Activity(activity, LoginActivity::class.java)
            }

        })
        dialog.show()
    }
}
