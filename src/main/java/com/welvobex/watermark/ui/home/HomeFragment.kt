/*
 * Home screen that takes a pasted link and submits it for watermark removal, with a banner of ad
 * images above it. init builds the banner and fills it through getBannerImg, then offers any link
 * found on the clipboard. Each onResume refreshes isLogined through checkLogin, and the submit
 * button only calls deWaterMark while that flag is true. deWaterMark sends the result to the video
 * screen or the purchase page, or shows a toast. pasteClipboard is set in init and read by the
 * dialog and the paste button, and mBannerList is shared between the adapter and the ad callback.
 */
package com.welvobex.watermark.ui.home

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import com.welvobex.watermark.R
import com.welvobex.watermark.network.exception.OkHttpException
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.ui.WebActivity
import com.welvobex.watermark.ui.adapter.BannerImageAdapter
import com.welvobex.watermark.ui.base.BaseFragment
import com.welvobex.watermark.ui.dialog.TipsDialog
import com.welvobex.watermark.ui.login.LoginActivity
import com.welvobex.watermark.ui.model.AdModel
import com.welvobex.watermark.ui.model.LoginModel
import com.welvobex.watermark.ui.model.WaterMarkModel
import com.welvobex.watermark.ui.videoclip.VideoExtractActivity
import com.welvobex.watermark.utils.ActivityManager
import com.welvobex.watermark.utils.MD5Util
import com.welvobex.watermark.utils.SharedPreferencesUtils
import com.welvobex.watermark.utils.SoftKeyBoardListener
import com.welvobex.watermark.utils.Tools
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator

class HomeFragment : BaseFragment() {
    /**
     * Banner image URLs: created in initData, handed to the adapter in init, and appended to by
     * the ad response callback.
     */
    private var mBannerList: ArrayList<String>? = null
    private var mBannerAdapter: BannerImageAdapter? = null
    /**
     * Starts false, so submit shows the login prompt until checkLogin sees code 200; a failed
     * check request keeps the previous value.
     */
    private var isLogined: Boolean = false

    override fun init() {
        super.init()
        // Needs initData to have assigned mBannerList already, or the !! throws; the adapter
        // starts with the empty list and is refreshed once ads arrive.
        mBannerAdapter = BannerImageAdapter(mBannerList!!)
        var mBanner = requireView().findViewById<Banner<String, BannerImageAdapter>>(R.id.banner)
        mBanner.addBannerLifecycleObserver(this)
            .setIndicator(CircleIndicator(activity))
            .setBannerRound(20f)
            .setAdapter(mBannerAdapter)
        initViewsWithClick(R.id.btn_paste, R.id.btn_submit)
        // Called after the adapter is attached to the banner, so the setData call in the callback
        // has something to refresh.
        getBannerImg()

        pasteClipboard = Tools.pasteClipboard()
        if (!TextUtils.isEmpty(pasteClipboard)) {
            if (pasteClipboard!!.contains("http")) {
                showClipboardDialog()
            }
        }

        SoftKeyBoardListener.layoutSlideListener(requireView().findViewById(R.id.scrollView), requireView().findViewById(R.id.constraintLayout_bottom))
    }

    private fun showClipboardDialog() {
        val tipsDialog = TipsDialog(activity!!)
        tipsDialog.setData("要打开粘贴板中的链接吗？", pasteClipboard!!)
        tipsDialog.setOnCancelListener("取消", object : TipsDialog.IOnCancelListener {
            override fun onClick(dialog: Dialog) {
                dialog.cancel()
            }
        })
        tipsDialog.setOnComfirmListener("粘贴", object : TipsDialog.IOnComfirmListener {
            override fun onClick(dialog: Dialog) {
                // Copies the text captured in init, not the current clipboard content, into the
                // input field, then clears the clipboard.
                requireView().findViewById<EditText>(R.id.edt_paste_url).setText(pasteClipboard)
                Tools.clearClipboard()
                dialog.dismiss()
            }
        })
        tipsDialog.show()
    }

    private fun getBannerImg() {
        // On success the result is cast to AdModel and every ad_img is appended in order before
        // the whole list is pushed to the adapter. The list is not cleared first, so each call
        // adds to what is already there. A failure is only logged and leaves the banner as it was.
        HttpsManager.getAd(2, 0, object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                val adModel = resultObj as AdModel
                for (bean in adModel.info.ad_data) {
                    mBannerList!!.add(bean.ad_img)
                }
                mBannerAdapter!!.setData(mBannerList!!)
            }

            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG", reasonObj.toString())
            }

        })
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_home
    }

    override fun initData() {
        mBannerList = ArrayList<String>()
    }

    override fun onResume() {
        super.onResume()
        // Checks again on every resume, including the return from LoginActivity; with no stored
        // user the flag is reset to false and no request is sent.
        if (SharedPreferencesUtils.getUserBean() != null) {
            checkLogin()
        } else {
            isLogined = false
        }
    }

    private var pasteClipboard: String? = ""

    private fun checkLogin() {
        HttpsManager.checkLogin(
            SharedPreferencesUtils.getUserBean().id,
            SharedPreferencesUtils.getUserBean().token,
            object : IDisponseDataListener {
                override fun onSuccess(resultObj: Any?) {
                    val loginModel = resultObj as LoginModel
                    // Codes other than 200 and 500 leave isLogined unchanged; 500 also shows the
                    // server message.
                    if (loginModel.code == 200) {
                        isLogined = true
                    } else if (loginModel.code == 500) {
                        isLogined = false
                        Tools.showToast(loginModel.msg)
                    }
                }

                override fun onFailure(reasonObj: Any?) {
                    Log.i("TAG", reasonObj.toString())
                }
            })
    }

    override fun onViewClick(view: View?) {
        when (view!!.id) {
            R.id.btn_paste -> {//粘贴
                // Pastes the value captured in init, which may still be an empty string, rather
                // than reading the clipboard again.
                requireView().findViewById<EditText>(R.id.edt_paste_url).setText(pasteClipboard)
                Tools.clearClipboard()
            }

            R.id.btn_submit -> {//提交
                if (isLogined) {
                    // The loading indicator is closed by both deWaterMark callbacks; appStates is
                    // sent with no listener before the request starts.
                    showLoading()
                    HttpsManager.appStates(1, 1)
                    deWaterMark()
                } else {
                    showTipsDialog()
                }
            }
        }
    }

    private fun deWaterMark() {
        // Sends the trimmed input text together with the stored user id and token.
        HttpsManager.deWatermark(
            requireView().findViewById<EditText>(R.id.edt_paste_url).text.toString().trim(),
            SharedPreferencesUtils.getUserBean().id,
            SharedPreferencesUtils.getUserBean().token,
            object : IDisponseDataListener {
                override fun onSuccess(resultObj: Any?) {
                    dimissLoading()
                    // The input is cleared on every successful response, whatever code it carries.
                    requireView().findViewById<EditText>(R.id.edt_paste_url).text.clear()
                    val model = resultObj as WaterMarkModel
                    if (model.code == 200) {
                        // Status values outside 1 to 4 do nothing beyond the cleared input.
                        when (model.info.status) {
                            1 -> {//视频
                                val bundle = Bundle()
                                bundle.putString("url", model.info.video_url)
                                ActivityManager.go2Activity(
                                    activity,
                                    VideoExtractActivity::class.java,
                                    bundle
                                )
                            }

                            2 -> {//跳转支付
                                Tools.showToast("非会员且无免费次数")
                                val bundle = Bundle()
                                // The page address carries the user id and the MD5 of the token
                                // rather than the raw token, and reaches WebActivity under the key
                                // "url".
                                bundle.putString(
                                    "url",
                                    "https://m.purchase.example/video/purchase?appid=1&version_id=100&qd=xiaopi&user_id=" + SharedPreferencesUtils.getUserBean().id + "&mdtk=" + MD5Util.string2MD5(
                                        SharedPreferencesUtils.getUserBean().token
                                    ) + "&from_fun=1"
                                )
                                ActivityManager.go2Activity(
                                    activity,
                                    WebActivity::class.java,
                                    bundle
                                )
                            }

                            3 -> {//未登录或token失效
                                Tools.showToast("未登录或token失效")
                            }

                            4 -> {//账户被冻结
                                Tools.showToast("账户被冻结")
                            }
                        }
                    } else {
                        Tools.showToast(model.msg)
                    }
                }

                override fun onFailure(reasonObj: Any?) {
                    Log.i("TAG", reasonObj.toString())
                    dimissLoading()
                    // Assumes the failure payload is an OkHttpException; any other type throws
                    // ClassCastException here.
                    Tools.showToast((reasonObj as OkHttpException).msg.toString())
                }
            })
    }


    private fun showTipsDialog() {
        val tipsDialog = TipsDialog(activity!!)
        tipsDialog.setData("温馨提示", "为了给您更贴心的服务，请登录后再使用哦~")
        tipsDialog.setOnCancelListener("取消", object : TipsDialog.IOnCancelListener {
            override fun onClick(dialog: Dialog) {
                dialog.cancel()
            }
        })
        tipsDialog.setOnComfirmListener("去登录", object : TipsDialog.IOnComfirmListener {
            override fun onClick(dialog: Dialog) {
                // The dialog is closed before LoginActivity opens; coming back triggers onResume,
                // which checks the login again.
                dialog.dismiss()
                ActivityManager.go2Activity(activity, LoginActivity::class.java)
            }
        })
        tipsDialog.show()
    }
}
