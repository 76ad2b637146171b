/*
 * Base for the app's activities: onCreate may ask for storage, camera, audio and network
 * permissions, sets the subclass layout, then runs initData and init in that order. Clicks on
 * views registered through initViewsWithClick pass a fast-click filter before they reach
 * onViewClick. Each instance is registered with ActivityManager on create and removed on destroy,
 * and every pause and resume is reported to MobclickAgent.
 */
package com.welvobex.watermark.ui.base

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.welvobex.watermark.ui.dialog.LoadingDialog
import com.welvobex.watermark.utils.ActivityManager
import com.welvobex.watermark.utils.Tools
import com.umeng.analytics.MobclickAgent

abstract class BaseActivity : AppCompatActivity(), View.OnClickListener {
    private var mLoadingDialog: LoadingDialog? = null
    private val REQUEST_CODE = 1024
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_NETWORK_STATE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is made only when neither storage permission is granted; if either one
            // is already held, none of the five permissions are asked for here.
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                requestPermission()
            }
        }
        // The layout is set before initData and init so that subclasses can look up their views
        // inside them.
        setContentView(getLayoutResId())
        initData()
        init()
        ActivityManager.addActivity(this)
    }

    abstract fun getLayoutResId(): Int

    open fun init(){

    }

    abstract fun initData()

    abstract fun onViewClick(v:View?)

    protected fun <T : View?> getView(viewId: Int): T? {
        return findViewById<View>(viewId) as T
    }

    fun showLoading() {
        if (mLoadingDialog == null) {
            mLoadingDialog = LoadingDialog(this)
        }
        mLoadingDialog!!.show()
    }

    fun dimissLoading() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog!!.isShowing) {
                mLoadingDialog!!.dismiss()
            }
        }
    }

    private fun requestPermission() {
        requestPermission(permissions)
    }

    open fun requestPermission(permissions: Array<String>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, REQUEST_CODE)
        }
    }

    open fun initViewsWithClick(vararg viewIds: Int) {
        for (viewId in viewIds) {
            // The !! throws a NullPointerException when an id is not in the current layout.
            getView<View>(viewId)!!.setOnClickListener(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }


    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onClick(v: View?) {
        // A click that Tools.isFastClick judges too fast is dropped before onViewClick.
        if (Tools.isFastClick()) return

        onViewClick(v)
    }



}
