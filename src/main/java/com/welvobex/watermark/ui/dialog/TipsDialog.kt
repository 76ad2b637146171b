/*
 * Shows a centered, full-width dialog with a title, a body and two buttons, all set by the caller.
 * The cancel and confirm buttons pass the dialog itself to listeners the caller supplies.
 * setFirstLoginData replaces the body with a string resource that has two clickable ranges. Each
 * range opens WebActivity with a bundle entry under "url". Both listeners are lateinit, so each
 * setter must run before its button is tapped.
 */
package com.welvobex.watermark.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.welvobex.watermark.R
import com.welvobex.watermark.ui.WebActivity
import com.welvobex.watermark.utils.ActivityManager

class TipsDialog(context: Context) : Dialog(context, R.style.dialog) {

    /**
     * Stays uninitialized until setOnCancelListener is called; a cancel tap before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mCancelListener: IOnCancelListener
    private lateinit var mConfirmListener: IOnComfirmListener

    init {
        setContentView(R.layout.dialog_tips)
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        findViewById<TextView>(R.id.tv_dialog_cancel).setOnClickListener {
            // The dialog does not dismiss itself here; the listener receives it and decides
            // whether to close it.
            mCancelListener.onClick(this)
        }

        findViewById<TextView>(R.id.tv_dialog_confirm).setOnClickListener {
            mConfirmListener.onClick(this)
        }
    }

    fun setData(title: String, content: String) {
        findViewById<TextView>(R.id.tv_dialog_title).text = title
        findViewById<TextView>(R.id.tv_dialog_content).text = content
    }

    fun setFirstLoginData(title: String) {
        findViewById<TextView>(R.id.tv_dialog_title).text = title
        val span = setSpanStr()
        findViewById<TextView>(R.id.tv_dialog_content).text = span
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpans.
        findViewById<TextView>(R.id.tv_dialog_content).movementMethod = LinkMovementMethod.getInstance()
    }

    fun setOnCancelListener(txt: String, cancelListener: IOnCancelListener) {
        findViewById<TextView>(R.id.tv_dialog_cancel).text = txt
        mCancelListener = cancelListener
    }

    fun setOnComfirmListener(txt: String, comfirmListener: IOnComfirmListener) {
        findViewById<TextView>(R.id.tv_dialog_confirm).text = txt
        mConfirmListener = comfirmListener
    }

    /**
     * This interface and the confirm interface share a signature, but each setter accepts only its
     * own type.
     */
    interface IOnCancelListener {
        fun onClick(dialog: Dialog)
    }

    interface IOnComfirmListener {
        fun onClick(dialog: Dialog)
    }

    private fun setSpanStr(): SpannableString {
        val str = context.resources.getString(R.string.txt_firstlogin_content)
        val span = SpannableString(str)

        val userAgree = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val bundle = Bundle()
                // WebActivity receives the page address under the key "url".
                bundle.putString("url", "http://m.app-host.example/mobile/video/xieyi.html")
                ActivityManager.go2Activity(context, WebActivity::class.java, bundle)
            }

            // Keeps the default link drawing, then removes the underline and applies the blue
            // color.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = context.resources.getColor(R.color.color_blue_288BFF)
            }
        }

        val userPrivacy = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("url", "http://m.app-host.example/mobile/video/yinsi.html")
                ActivityManager.go2Activity(context, WebActivity::class.java, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = context.resources.getColor(R.color.color_blue_288BFF)
            }
        }

        // Character ranges of the agreement and privacy link titles in the text
        span.setSpan(userAgree, 55, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The offsets count UTF-16 characters of the resource text. setSpan throws
        // IndexOutOfBoundsException if the text is shorter than an end offset. If the wording
        // changes, the links fall on other characters.
        span.setSpan(userPrivacy, 62, 66, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }
}
