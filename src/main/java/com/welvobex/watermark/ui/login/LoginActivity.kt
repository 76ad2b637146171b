/*
 * Runs a login screen with three routes: phone number plus SMS code, and QQ or WEIXIN sign-in
 * through UMShareAPI. onViewClick checks the input and the agreement checkbox, then calls login
 * with type 1, 2 or 3. The platform routes first fetch a profile with getPlatformInfo, store it in
 * mData, and send its uid with an empty code. On a 200 reply, login saves the UserBean and closes
 * the screen, taking name and iconurl from mData when the returned loginType is not 1. sendSms
 * starts a 60-second countdown, onDestroy cancels it, and onActivityResult passes results to the
 * share API so its callbacks fire.
 */
package com.welvobex.watermark.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import com.welvobex.watermark.R
import com.welvobex.watermark.network.exception.OkHttpException
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.ui.WebActivity
import com.welvobex.watermark.ui.base.BaseActivity
import com.welvobex.watermark.ui.model.LoginModel
import com.welvobex.watermark.ui.model.SendsmsBean
import com.welvobex.watermark.ui.model.SendsmsModel
import com.welvobex.watermark.ui.model.UserBean
import com.welvobex.watermark.utils.ActivityManager
import com.welvobex.watermark.utils.SharedPreferencesUtils
import com.welvobex.watermark.utils.Tools
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    // Set in init; the platform logins and onActivityResult use it with !!, so they depend on init
    // having run first.
    private var mShareAPI: UMShareAPI? = null
    // Profile map from the latest platform callback; login's success path reads its name and
    // iconurl keys.
    private var mData: Map<String, String>? = null
    // Kept so onDestroy can cancel the running countdown.
    private var mTimer: CountDownTimer? = null
    override fun initData() {
    }

    // Registers the five click targets, so onViewClick receives clicks from those views.
    override fun init() {
        super.init()
        tv_title.text = resources.getString(R.string.txt_login)
        mShareAPI = UMShareAPI.get(this)
        setSpanStr()
        initViewsWithClick(R.id.iv_back, R.id.tv_login_getsmscode, R.id.tv_login, R.id.tv_login_qq, R.id.tv_login_wx)
    }

    // Span ends are exclusive, so 8 to 12 covers the four characters at indices 8 through 11. Each
    // span opens WebActivity with a "url" entry in the bundle.
    private fun setSpanStr() {
        val ssbInfo = SpannableString(resources.getString(R.string.txt_login_tips))
        // 8..12 and 15..19 are the positions of the two agreement titles in txt_login_tips
        ssbInfo.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("url","http://m.watermark.example/mobile/video/xieyi.html")
                ActivityManager.go2Activity(this@LoginActivity,WebActivity::class.java,bundle) // 点击内容的响应事件
            }

            // Runs after the default link paint, so the underline and blue colour take the place
            // of the theme's link colour.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true // 设置下划线文字
                ds.color = resources.getColor(R.color.color_blue_288BFF)
            }
        }, 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssbInfo.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("url","http://m.watermark.example/mobile/video/yinsi.html")
                ActivityManager.go2Activity(this@LoginActivity,WebActivity::class.java,bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true // 设置下划线文字
                ds.color = resources.getColor(R.color.color_blue_288BFF)
            }
        }, 15, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        cb_login_checked.text = ssbInfo
        // Without a LinkMovementMethod the ClickableSpans get no touch events, and tapping the
        // text would only toggle the checkbox.
        cb_login_checked.movementMethod = LinkMovementMethod.getInstance() // 设置响应链接点击
    }

    override fun onViewClick(v: View?) {
        // Assumes v is non-null. The login checks run in order (empty phone, phone format, empty
        // code, checkbox), and the first one that fails shows a toast and returns, so only one
        // message appears.
        when (v!!.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.tv_login_getsmscode -> {
                sendSms()
            }
            R.id.tv_login -> {
                val username = edt_login_username.text.toString().trim()
                val code = edt_login_code.text.toString().trim()
                if (TextUtils.isEmpty(username)) {
                    Tools.showToast("请输入手机号")
                    return
                }
                if (!Tools.isMobileNo(username)) {
                    Tools.showToast("请输入正确的手机号")
                    return
                }
                if (TextUtils.isEmpty(code)) {
                    Tools.showToast("请输入验证码")
                    return
                }
                if (!cb_login_checked.isChecked) {
                    Tools.showToast("请阅读并同意《用户协议》和《隐私协议》")
                    return
                }
                // Type 1 marks a phone-plus-code login.
                login(username, code, 1)
            }
            // The platform routes check only the checkbox, because no phone number or code is
            // needed.
            R.id.tv_login_qq -> {
                if (!cb_login_checked.isChecked) {
                    Tools.showToast("请阅读并同意《用户协议》和《隐私协议》")
                    return
                }
                loginQQ()
            }
            R.id.tv_login_wx -> {
                if (!cb_login_checked.isChecked) {
                    Tools.showToast("请阅读并同意《用户协议》和《隐私协议》")
                    return
                }
                loginWX()
            }
        }
    }

    private fun loginQQ() {
        mShareAPI!!.getPlatformInfo(this, SHARE_MEDIA.QQ, object : UMAuthListener {
            override fun onStart(platform: SHARE_MEDIA?) {

            }

            // The platform uid becomes the username, with an empty code and type 2. A missing
            // "uid" key gives the string "null" through toString, and a null map throws at data!!.
            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: Map<String, String>?) {
                mData = data
                login(data!!["uid"].toString(), "", 2)
            }

            override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {
                // Only logs the platform, so an auth error shows the user nothing.
                Log.e("Tag", "" + platform)
            }

            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                Tools.showToast("登录取消")
            }
        })
    }

    private fun loginWX() {
        mShareAPI!!.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
            override fun onStart(platform: SHARE_MEDIA?) {

            }

            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: Map<String, String>?) {
                mData = data
                // Same as the QQ path, but with login type 3.
                login(data!!["uid"].toString(), "", 3)
            }

            override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {
                Log.e("Tag", "" + platform)
            }

            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                Tools.showToast("登录取消")
            }
        })
    }

    private fun countDown() {
        // 60000 ms in 1000 ms ticks. The label shows whole seconds left, for example 59500 ms
        // gives 59, and each tick keeps the button disabled.
        mTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tv_login_getsmscode.setTextColor(resources.getColor(R.color.color_gray_9BA5BB))
                tv_login_getsmscode.setBackground(resources.getDrawable(R.drawable.bg_trans_1stroke_15radius_shape))
                tv_login_getsmscode.isEnabled = false
                tv_login_getsmscode.text = "已发送（" + millisUntilFinished / 1000 + "）"

            }

            // Restores the enabled style and the original label, so a new code can be requested.
            override fun onFinish() {
                tv_login_getsmscode.setTextColor(resources.getColor(R.color.color_white))
                tv_login_getsmscode.setBackground(resources.getDrawable(R.drawable.btn_blue_30a0ff_20radius_shape))
                tv_login_getsmscode.isEnabled = true
                tv_login_getsmscode.text = resources.getString(R.string.txt_login_getsmscode)
            }

        }.start()
    }

    // Repeats the phone checks from the login path but does not need the code field.
    private fun sendSms() {
        val username = edt_login_username.text.toString().trim()
        if (TextUtils.isEmpty(username)) {
            Tools.showToast("请输入手机号")
            return
        }
        if (!Tools.isMobileNo(username)) {
            Tools.showToast("请输入正确的手机号")
            return
        }
        HttpsManager.sendSms(username, object :IDisponseDataListener{
            override fun onSuccess(responseObj: Any?) {
                // The cast throws ClassCastException if the listener delivers any other type. The
                // server message is shown whether or not the reply succeeded.
                val model = responseObj as SendsmsModel
                Tools.showToast(model.msg)
                // The countdown starts only on code 200, so a rejected request leaves the button
                // enabled.
                if(model.code==200){
                    // a successful reply must carry its info
                    model.info as SendsmsBean
                    countDown()
                }
            }

            override fun onFailure(reasonObj: Any?) {
                val msg = (reasonObj as OkHttpException).msg
                Tools.showToast(msg.toString())
            }

        })
    }

    // Callers pass loginType 1 for SMS, 2 for QQ and 3 for WEIXIN. The success branch below checks
    // the loginType returned in UserBean, not this argument.
    private fun login(username: String, code: String, loginType: Int) {
        HttpsManager.login(username, code, loginType, object :IDisponseDataListener{
            override fun onSuccess(responseObj: Any?) {
                val model = responseObj as LoginModel
                Tools.showToast(model.msg)
                if(model.code==200){
                    val userBean = model.info as UserBean
                    if(userBean.loginType!=1){
                        // Needs mData to have been set by a platform callback, or mData!! throws.
                        // Missing keys are stored as the string "null".
                        userBean.name = mData!!["name"].toString()
                        userBean.iconurl = mData!!["iconurl"].toString()
                    }
                    // The user is saved before finish, so the screen that opens next can read the
                    // stored user.
                    SharedPreferencesUtils.setUserBean(userBean)
                    finish()
                }
            }

            override fun onFailure(reasonObj: Any?) {
                // Assumes the failure object is always an OkHttpException; the cast throws
                // otherwise.
                val msg = (reasonObj as OkHttpException).msg
                Tools.showToast(msg.toString())
            }

        })

    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_login
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The share SDK gets its authorization result here, and without this call the
        // UMAuthListener callbacks would not run.
        mShareAPI!!.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops later ticks or onFinish from changing the views of a destroyed
        // activity.
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }
}
