/*
 * Shows the account tab as either a logged-in panel or a login button, depending on whether a user
 * record is stored locally. check() reads that record on every resume and pull-to-refresh; when
 * one exists it calls checkLogin(), whose server reply either fills the panel through
 * initUserInfo() or switches back to the logged-out look. initUserInfo() shows either the member
 * end date or the remaining free saves, and can open a renewal dialog once when membership is
 * close to ending. The contact number starts at a built-in default and is replaced once
 * getKefuQQ() succeeds.
 */
package com.welvobex.watermark.ui.mine

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welvobex.watermark.R
import com.welvobex.watermark.network.exception.OkHttpException
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.ui.WebActivity
import com.welvobex.watermark.ui.base.BaseFragment
import com.welvobex.watermark.ui.dialog.TipsDialog
import com.welvobex.watermark.ui.login.LoginActivity
import com.welvobex.watermark.ui.model.KefuQQModel
import com.welvobex.watermark.ui.model.LoginModel
import com.welvobex.watermark.ui.model.UserBean
import com.welvobex.watermark.utils.ActivityManager
import com.welvobex.watermark.utils.loadCircleImage
import com.welvobex.watermark.utils.MD5Util
import com.welvobex.watermark.utils.SharedPreferencesUtils
import com.welvobex.watermark.utils.TimeUtils
import com.welvobex.watermark.utils.Tools

import kotlinx.android.synthetic.main.fragment_mine.*

class MineFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    // The contact row uses this default until getKefuQQ() replaces it; if that request fails, the
    // default stays.
    private var mKefuQQ: Long = 3434547392
    // Request code passed to go2Activity when opening LoginActivity. Coming back to this fragment
    // triggers onResume, which runs check() again.
    private val LOGIN_CODE = 100
    override fun getLayoutResId(): Int {
        return R.layout.fragment_mine
    }

    // Only the contact number is fetched here. Login state is checked in onResume instead, so it
    // refreshes after returning from the login or purchase screens.
    override fun initData() {
        getKefuQQ()
    }

    override fun init() {
        super.init()
        // Pull-to-refresh calls onRefresh, which just reruns check().
        refreshLayout.setOnRefreshListener(this)
        // Clicks on each listed view are routed to onViewClick. A new clickable row needs its id
        // both here and in that when block.
        initViewsWithClick(
            R.id.ll_mine_agreement,
            R.id.ll_mine_privacy,
            R.id.ll_mine_eval,
            R.id.ll_mine_contact,
            R.id.ll_mine_settings,
            R.id.iv_topup,
            R.id.btn_login
        )
    }

    override fun onResume() {
        super.onResume()
        check()
    }


    // With no stored user, the logged-out look is applied at once and no request is made, so the
    // spinner must be stopped here. With a stored user, the panel is shown before the server
    // confirms, and checkLogin's reply decides the final state.
    private fun check() {
        if (SharedPreferencesUtils.getUserBean() != null) {
            rl_mine_loggedIn!!.visibility = View.VISIBLE
            btn_login!!.visibility = View.GONE
            checkLogin()
        } else {
            rl_mine_loggedIn!!.visibility = View.GONE
            btn_login!!.visibility = View.VISIBLE
            iv_avatar.setImageResource(R.drawable.bmp_avatar)
            iv_topup.setImageResource(R.mipmap.img_btn_vip_cz_pc)
            swipeIsFinish()
        }
    }

    private fun showTipsDialog(time: String) {
        // The flag is set before the dialog appears, so initUserInfo will not open it again on
        // later resumes, even if the user only closes it.
        SharedPreferencesUtils.setHasShow(true)
        val dialog = TipsDialog(activity!!)
        dialog.setData(
            "温馨提示",
            "您的会员套餐将于" + time + "到期，为不影响您的正常使用，建议您及时续购套餐。"
        )
        dialog.setOnCancelListener("关闭", object : TipsDialog.IOnCancelListener {
            override fun onClick(dialog: Dialog) {
                dialog.cancel()
            }
        })
        dialog.setOnComfirmListener("立即续费", object : TipsDialog.IOnComfirmListener {
            override fun onClick(dialog: Dialog) {
                dialog.dismiss()
                val bundle = Bundle()
                // The purchase link carries the stored user id and an MD5 hash of the stored
                // token. Both are read when the button is tapped, not when the dialog is built.
                bundle.putString(
                    "url",
                    "https://m.app.example/video/purchase?appid=1&version_id=100&qd=xiaopi&user_id=" + SharedPreferencesUtils.getUserBean().id + "&mdtk=" + MD5Util.string2MD5(
                        SharedPreferencesUtils.getUserBean().token
                    ) + "&from_fun=0"
                )
                ActivityManager.go2Activity(activity, WebActivity::class.java, bundle)
            }
        })
        dialog.show()
    }

    private fun checkLogin() {
        // Sends the stored id and token; the code in the reply picks which look the panel ends
        // with.
        HttpsManager.checkLogin(
            SharedPreferencesUtils.getUserBean().id,
            SharedPreferencesUtils.getUserBean().token,
            object : IDisponseDataListener {
                override fun onSuccess(resultObj: Any?) {
                    // The spinner is stopped before the reply code is examined, so every code ends
                    // the refresh.
                    swipeIsFinish()
                    val loginModel = resultObj as LoginModel
                    when (loginModel.code) {
                        200 -> {
                            rl_mine_loggedIn!!.visibility = View.VISIBLE
                            btn_login!!.visibility = View.GONE
                            val userBean = loginModel.info as UserBean
                            // The server's record is used, but some display fields are copied from
                            // the stored record: for loginType 1 the username, for any other type
                            // the name and avatar URL.
                            if (SharedPreferencesUtils.getUserBean().loginType == 1) {
                                userBean.username =
                                    SharedPreferencesUtils.getUserBean().username
                            } else {
                                userBean.name = SharedPreferencesUtils.getUserBean().name
                                userBean.iconurl =
                                    SharedPreferencesUtils.getUserBean().iconurl

                            }
                            initUserInfo(userBean)
                        }
                        // A 500 reply shows the server's message and then the logged-out look; any
                        // other non-200 code gives the same look without a message. The stored
                        // user is not cleared in either case, so the next check() sends the
                        // request again.
                        500 -> {
                            Tools.showToast(loginModel.msg)
                            rl_mine_loggedIn!!.visibility = View.GONE
                            btn_login!!.visibility = View.VISIBLE
                            iv_avatar.setImageResource(R.drawable.bmp_avatar)
                            iv_topup.setImageResource(R.mipmap.img_btn_vip_cz_pc)
                        }
                        else -> {
                            rl_mine_loggedIn!!.visibility = View.GONE
                            btn_login!!.visibility = View.VISIBLE
                            iv_avatar.setImageResource(R.drawable.bmp_avatar)
                            iv_topup.setImageResource(R.mipmap.img_btn_vip_cz_pc)
                        }
                    }
                }

                override fun onFailure(reasonObj: Any?) {
                    Log.i("TAG", reasonObj.toString())
                    // A reply that comes after the tab's view is gone has no spinner to stop.
                    if (view != null) {
                        swipeIsFinish()
                        // This cast expects the failure object to be an OkHttpException.
                        Tools.showToast((reasonObj as OkHttpException).msg.toString())
                    }
                }
            })
    }

    private fun swipeIsFinish() {
        // Every path that ends a check calls this method. Clearing the flag only while it is set
        // means a call with no refresh in progress changes nothing.
        if (refreshLayout!!.isRefreshing) {
            refreshLayout!!.isRefreshing = false
        }
    }

    override fun onViewClick(view: View?) {
        when (view!!.id) {
            R.id.ll_mine_agreement -> {
                val bundle = Bundle()
                bundle.putString("url", "http://m.app.example/mobile/video/xieyi.html")
                ActivityManager.go2Activity(activity, WebActivity::class.java, bundle)
            }
            R.id.ll_mine_privacy -> {
                val bundle = Bundle()
                bundle.putString("url", "http://m.app.example/mobile/video/yinsi.html")
                ActivityManager.go2Activity(activity, WebActivity::class.java, bundle)
            }
            R.id.ll_mine_eval -> {
                // Opens the store listing for this app's package name.
                ActivityManager.launchAppDetail("com.welvobex.watermark", "")
            }
            R.id.ll_mine_contact -> {
                ActivityManager.go2QQ(mKefuQQ)
            }
            R.id.ll_mine_settings -> {
                ActivityManager.go2Activity(activity, SettingsActivity::class.java)
            }
            R.id.iv_topup -> {
                // With a stored user, the top-up button opens the same purchase page as the
                // renewal dialog; without one, it opens login.
                if (SharedPreferencesUtils.getUserBean() != null) {
                    val bundle = Bundle()
                    bundle.putString(
                        "url",
                        "https://m.app.example/video/purchase?appid=1&version_id=100&qd=xiaopi&user_id=" + SharedPreferencesUtils.getUserBean()!!
                            .id + "&mdtk=" + MD5Util.string2MD5(
                            SharedPreferencesUtils.getUserBean().token
                        ) + "&from_fun=0"
                    )
                    ActivityManager.go2Activity(activity, WebActivity::class.java, bundle)
                } else {
                    ActivityManager.go2Activity(activity, LoginActivity::class.java, LOGIN_CODE)
                }
            }
            R.id.btn_login -> {
                // This is the same login launch as the logged-out top-up tap, using the same
                // request code.
                ActivityManager.go2Activity(activity, LoginActivity::class.java, LOGIN_CODE)
            }
        }
    }

    private fun getKefuQQ() {
        HttpsManager.getKefuQQ(object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                val kefuQQModel = resultObj as KefuQQModel
                // On success the fetched number replaces the default used by the contact row.
                mKefuQQ = kefuQQModel.info!!.qq
            }

            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG", reasonObj.toString())
            }
        })
    }

    private fun initUserInfo(userBean: UserBean) {
        // The name is shown when it is present; if it is null, the username is shown instead.
        if (userBean.name != null) {
            tv_mine_phone!!.text = userBean.name
        } else {
            tv_mine_phone!!.text = userBean.username
        }
        tv_mine_userid!!.text = "ID：" + userBean.id
        iv_avatar.loadCircleImage(userBean.iconurl)
        if (userBean.vip_remaining_time > 0) {  //vip_remaining_time > 0 表示会员
            // vip_end_time is in seconds and is multiplied by 1000 for milliseconds, e.g. 86400
            // becomes 86400000.
            tv_mine_freeTimes!!.text = "会员到期时间：" + TimeUtils.stampToDate(
                userBean.vip_end_time.toLong() * 1000,
                "yyyy.MM.dd"
            )
            iv_mine_vip.setImageResource(R.mipmap.icon_vip_highlight)
            iv_topup.setImageResource(R.mipmap.img_btn_vip_cz_more)
            //提示效果
            if ((userBean.vip_remaining_time < 60 * 60 * 12)) {
                // 60 * 60 * 12 = 43200 seconds, which is twelve hours. Below that, and only if the
                // dialog has not been shown before, the end time is passed to the dialog at minute
                // precision.
                if (!SharedPreferencesUtils.getHasShow()) {
                    showTipsDialog(
                        TimeUtils.stampToDate(
                            userBean.vip_end_time.toLong() * 1000,
                            "yyyy年MM月dd日HH时mm分"
                        )
                    )
                }
            }
        } else {
            // Non-members see their remaining free saves, the normal VIP icon and the plain top-up
            // image.
            tv_mine_freeTimes!!.text = "剩余保存次数：" + userBean.free_times
            iv_mine_vip.setImageResource(R.mipmap.icon_vip_normal)
            iv_topup.setImageResource(R.mipmap.img_btn_vip_cz_pc)
        }
    }

    // Takes the same path as onResume, so a pull re-reads the stored user and asks the server
    // again.
    override fun onRefresh() {
        check()
    }

}
