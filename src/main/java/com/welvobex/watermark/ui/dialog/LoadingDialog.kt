/*
 * Full-screen, centered dialog in R.style.dialog that shows the item_progress layout with its
 * progress block forced visible; BaseActivity and BaseFragment each create one lazily and reuse
 * it.
 */
package com.welvobex.watermark.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import com.welvobex.watermark.R

class LoadingDialog(context: Context) : Dialog(context, R.style.dialog) {



    init {
        setContentView(R.layout.item_progress)
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT)

        val progressLayout: LinearLayout = findViewById(R.id.layout_progress) as LinearLayout
        progressLayout.visibility = View.VISIBLE
    }


}
