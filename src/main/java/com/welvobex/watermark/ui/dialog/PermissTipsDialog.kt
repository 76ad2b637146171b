/*
 * Consent dialog with a title, a text whose two marked ranges open WebActivity pages, and cancel
 * and confirm buttons. The button handlers are bound in init, but they call listeners that only
 * setOnCancelListener and setOnComfirmListener assign. Both setters must therefore run before the
 * user can tap, and the caller decides what each button does with the dialog passed back.
 */
package com.welvobex.watermark.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.welvobex.watermark.R
import com.welvobex.watermark.ui.WebActivity
import com.welvobex.watermark.utils.ActivityManager
import kotlinx.android.synthetic.main.dialog_permiss.*

/**
 * @description:权限申请提示
 */
class PermissTipsDialog(context: Context) : Dialog(context, R.style.dialog) {
    // lateinit: a tap before the matching setter runs throws UninitializedPropertyAccessException.
    private lateinit var mCancelListener: PermissTipsDialog.IOnCancelListener
    private lateinit var mConfirmListener: PermissTipsDialog.IOnComfirmListener

    init {

        setContentView(R.layout.dialog_permiss)

        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        btn_dialog_cancel.setOnClickListener {
            mCancelListener.onClick(this)
        }
        btn_dialog_confirm.setOnClickListener {
            mConfirmListener.onClick(this)
        }
    }

    interface IOnCancelListener {
        fun onClick(dialog: Dialog)
    }

    interface IOnComfirmListener {
        fun onClick(dialog: Dialog)
    }


    fun setFirstLoginData(title:String){
        tv_dialog_title.text = title

        val str=setSpanStr()
        tv_dialog_content.text = str
        // LinkMovementMethod routes taps on the text to the ClickableSpan handlers; without it the
        // ranges are only colored.
        tv_dialog_content.movementMethod = LinkMovementMethod.getInstance()
    }

    // This takes two arguments, so it does not replace Dialog's own setOnCancelListener, and a
    // back-press cancel does not call this listener.
    fun setOnCancelListener(txt:String,cancelListener: IOnCancelListener) {
        btn_dialog_cancel.text = txt
        mCancelListener = cancelListener
    }

    fun setOnComfirmListener(txt:String,comfirmListener: IOnComfirmListener) {
        btn_dialog_confirm.text = txt
        mConfirmListener = comfirmListener
    }

    private fun setSpanStr():SpannableString{
        val str=context.resources.getString(R.string.txt_firstlogin_content)
        val spanableInfo=SpannableString(str)
        val userAgree = object : ClickableSpan() {
            override fun onClick(view: View) {
                val bundle=Bundle()
                bundle.putString("url","http://m.appsite.example/mobile/video/xieyi.html")
                // The page address goes to WebActivity under the "url" key.
                ActivityManager.go2Activity(context,WebActivity::class.java,bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the link text free of underline and draws it in the app's blue.
                ds.isUnderlineText = false
                ds.color=context.resources.getColor(R.color.color_blue_288BFF)
            }
        }
        val userPrivacy = object : ClickableSpan() {
            override fun onClick(view: View) {
                val bundle=Bundle()
                bundle.putString("url","http://m.appsite.example/mobile/video/yinsi.html")
                ActivityManager.go2Activity(context,WebActivity::class.java,bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color=context.resources.getColor(R.color.color_blue_288BFF)
            }
        }
        // The offsets are fixed character indexes into txt_firstlogin_content: characters 13 to 16
        // and 20 to 23 become links. If the string changes, these offsets must move with it, and a
        // string shorter than 24 characters makes setSpan throw.
        spanableInfo.setSpan(userAgree, 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanableInfo.setSpan(userPrivacy, 20, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return  spanableInfo
    }
}
