/*
 * Main screen that hosts three fragments in a ViewPager, switched by a three-button radio group.
 * The tab listener and the page listener each update the other, so the bold tab and the visible
 * page always match. On the first start, a consent dialog must be answered before anything else.
 * initData then asks for the latest version and may offer an update. The back key never closes the
 * screen directly: a second press within two seconds saves today's date and closes every activity.
 */
package com.welvobex.watermark.ui

import android.app.Dialog
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.welvobex.watermark.R
import com.welvobex.watermark.network.exception.OkHttpException
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.ui.adapter.ViewPagerAdapter
import com.welvobex.watermark.ui.base.BaseActivity
import com.welvobex.watermark.ui.base.BaseFragment
import com.welvobex.watermark.ui.dialog.PermissTipsDialog
import com.welvobex.watermark.ui.dialog.PromptDialog
import com.welvobex.watermark.ui.home.HomeFragment
import com.welvobex.watermark.ui.mine.MineFragment
import com.welvobex.watermark.ui.model.VersionBean
import com.welvobex.watermark.ui.model.VersionModel
import com.welvobex.watermark.ui.videoclip.VideoClipFragment
import com.welvobex.watermark.utils.ActivityManager
import com.welvobex.watermark.utils.SharedPreferencesUtils
import com.welvobex.watermark.utils.Tools
import kotlinx.android.synthetic.main.activity_main.*
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : BaseActivity() {

    /**
     * 上次点击返回键的时间
     */
    private var lastBackTime: Long = 0


    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    override fun init() {
        super.init()
        // Clearing this flag happens only in the dialog's agree button.
        if (SharedPreferencesUtils.isFirstLogin()) {
            showTipsDialog()
        }

        // List order is the page index that the tab branches and onPageSelected rely on: 0 is
        // VideoClipFragment, 1 is HomeFragment and 2 is MineFragment.
        val fragmentList: List<BaseFragment> = listOf(
            VideoClipFragment(),
            HomeFragment(),
            MineFragment()
        )
        vp_main.adapter =
            ViewPagerAdapter(supportFragmentManager, 0, fragmentList)
        // The pager opens on page 1, so the center tab is made bold by hand to match it.
        vp_main.setCurrentItem(1)
        rb_tab_center.paint.isFakeBoldText = true
        // Each branch makes its own tab bold, clears the other two and scrolls to that tab's page.
        // The page numbers here must follow the order of fragmentList.
        rg_tab.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_tab_left -> {
                    rb_tab_left.paint.isFakeBoldText = true
                    rb_tab_right.paint.isFakeBoldText = false
                    rb_tab_center.paint.isFakeBoldText = false
                    vp_main.setCurrentItem(0, true)
                    // 视频剪辑
                }
                R.id.rb_tab_center -> {
                    rb_tab_center.paint.isFakeBoldText = true
                    rb_tab_left.paint.isFakeBoldText = false
                    rb_tab_right.paint.isFakeBoldText = false
                    vp_main.setCurrentItem(1, true)
                    // 首页
                }
                R.id.rb_tab_right -> {
                    rb_tab_right.paint.isFakeBoldText = true
                    rb_tab_center.paint.isFakeBoldText = false
                    rb_tab_left.paint.isFakeBoldText = false
                    vp_main.setCurrentItem(2, true)
                    // 我的
                }
                else -> {

                }
            }

        }

        vp_main.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps the tabs in step with swipes. Checking the child at this position fires the
            // tab listener, which then asks for the page already shown. This relies on the group's
            // children being ordered left, center, right.
            override fun onPageSelected(position: Int) {
                rg_tab.check(rg_tab.getChildAt(position).id)
            }
        })

    }

    override fun initData() {
        // 获取最新版本
        getVersion()
    }

    override fun onViewClick(view: View?) {

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes back, so the default finish never runs and exitApp alone
        // decides.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp()
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * 获取版本号
     */
    private fun getVersion() {
        // The success value is cast to VersionModel. The update prompt appears only when a
        // download URL is present. Failures are only logged.
        HttpsManager.getVersion(object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                val result = resultObj as VersionModel
                if (result.info.down_url != null) {
                    showVersionDialog(result.info)
                }
            }

            override fun onFailure(reasonObj: Any?) {
                val result = reasonObj as OkHttpException
                Log.i("TAG", result.toString())
            }
        })
    }

    /**
     * 显示升级版本对话框
     */
    private fun showVersionDialog(bean: VersionBean) {
        val dialog = PromptDialog(this)
        dialog.setContent(bean.update_content, bean.down_url)
        dialog.show()
    }

    /**
     * 显示请求权限对话框
     */
    private fun showTipsDialog() {
        val dialog = PermissTipsDialog(this)
        dialog.setCanceledOnTouchOutside(false)
        // Neither an outside touch nor back can close the dialog, so one of the two buttons must
        // be pressed.
        dialog.setCancelable(false)
        dialog.setFirstLoginData("温馨提示")
        dialog.setOnCancelListener("不同意退出", object : PermissTipsDialog.IOnCancelListener {
            override fun onClick(dialog: Dialog) {
                // Declining closes every activity but leaves the first-login flag set.
                ActivityManager.removeAllActivity()
            }
        })
        dialog.setOnComfirmListener("同意并继续", object : PermissTipsDialog.IOnComfirmListener {
            override fun onClick(dialog: Dialog) {
                SharedPreferencesUtils.setFirstLogin(false)
                dialog.dismiss()
            }
        })
        dialog.show()
    }


    /**
     * 退出app
     */
    private fun exitApp() {
        val currentBackTime: Long = System.currentTimeMillis()
        // At first lastBackTime is 0, so the first press always shows the toast. For example, a
        // press at 10000 ms records 10000. A press at 11500 gives 1500, which is under 2000, so
        // the app exits. A press at 12500 instead gives 2500, which shows the toast again and
        // restarts the window.
        if (currentBackTime - lastBackTime >= 2000) {
            Tools.showToast("再按一次返回键退出")
            lastBackTime = currentBackTime
        } else {
            // Today's date is saved in yyyy-MM-dd form before all activities are closed.
            val format = SimpleDateFormat("yyyy-MM-dd")
            SharedPreferencesUtils.setLastTime(format.format(Date()))
            ActivityManager.removeAllActivity()
        }
    }
}
