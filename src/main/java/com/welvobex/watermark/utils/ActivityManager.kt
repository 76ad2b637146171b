/*
 * Singleton helpers for starting activities and for tracking which activities are open. The
 * go2Activity overloads build explicit Intents from a class. launchAppDetail and go2QQ instead
 * open external URIs through the application context in a new task. addActivity and removeActivity
 * keep a duplicate-free list that finishActivity and removeAllActivity walk to finish activities.
 * The list reflects only what callers have added and removed.
 */
package com.welvobex.watermark.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import androidx.core.app.ActivityCompat

import com.welvobex.watermark.ui.MyApplication

import kotlin.jvm.JvmStatic

object ActivityManager {
    /**
     * acitivity堆栈
     */
    private var activityList: MutableList<Activity> = mutableListOf()
    /**
     * 跳转界面
     */
    fun go2Activity(context: Context?, clazz: Class<*>?) {
        val intent = Intent()
        intent.setClass(context, clazz)
        // context!! throws if no context is given.
        context!!.startActivity(intent)
    }

    fun go2Activity(context: Context?, clazz: Class<*>?, requestCode: Int) {
        val intent = Intent()
        intent.setClass(context, clazz)
        // The cast requires an Activity, and a plain Context throws ClassCastException; the result
        // is delivered to that activity with requestCode.
        ActivityCompat.startActivityForResult(context as Activity, intent, requestCode, null)
    }

    @JvmStatic
    fun go2Activity(context: Context?, clazz: Class<*>?, bundle: Bundle) {
        val intent = Intent()
        intent.setClass(context, clazz)
        intent.putExtras(bundle)
        context!!.startActivity(intent)
    }
    /**
     * 打开应用的市场详情页面
     */
    fun launchAppDetail(appPkg: String, marketPkg: String?) {
        try {
            if (TextUtils.isEmpty(appPkg)) {
                // An empty package name returns without launching anything.
                return
            }
            val uri = Uri.parse("market://details?id=$appPkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // With a market package the intent is limited to that store app; without one, the
            // system picks a handler for the market URI.
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg)
            }
            // NEW_TASK is needed because the start comes from the application context rather than
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MyApplication.instance().startActivity(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * 跳转QQ
     */
    fun go2QQ(qq: Long) {
        try {
            // If no app handles this URI, startActivity throws, and the catch below shows the
            // install hint.
            val uri = Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=$qq")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MyApplication.instance().startActivity(intent)
        } catch (ex: java.lang.Exception) {
            Tools.showToast("请检查是否安装QQ")
            ex.printStackTrace()
        }
    }
    /**
     * 添加activity到堆栈
     */
    fun addActivity(activity: Activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity)
        }
    }
    /**
     * 删除堆栈中的acitivity
     */
    fun removeActivity(activity: Activity) {
        if (activityList.contains(activity)) {
            activityList.remove(activity)
        }
    }
    /**
     * 删除指定activity
     */
    @JvmStatic
    fun finishActivity(cls: Class<*>) {
        val iterator = activityList.iterator()
        while (iterator.hasNext()) {
            val activity = iterator.next()
            if (activity == null) {
                iterator.remove()
                continue
            }
            // The match uses exact class equality, so subclasses are not finished, and every
            // instance of cls in the list is.
            if (activity.javaClass == cls) {
                // The entry is removed through the iterator before finishing, which keeps the loop
                // valid while the list changes.
                iterator.remove()
                activity.finish()
            }
        }
    }
    /**
     * 删除所有activity
     */
    fun removeAllActivity() {
        for (activity in activityList) {
            // Each activity is finished but stays in the list until removeActivity is called for
            // it.
            activity.finish()
        }
    }
}
