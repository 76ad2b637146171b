/*
 * Shows a centered, full-width dialog with a message and an install label. Tapping the label hands
 * the URL given to setContent and the FileUtils path to DownloadUtils. The downloading flag makes
 * further taps do nothing until the listener reports success or failure. Progress callbacks turn
 * the label into a percentage readout above a progress bar.
 */
package com.welvobex.watermark.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import com.welvobex.watermark.R
import com.welvobex.watermark.listener.IOnDownloadListener
import com.welvobex.watermark.utils.DownloadUtils
import com.welvobex.watermark.utils.FileUtils
import com.welvobex.watermark.utils.Tools

class PromptDialog(context: Context) : Dialog(context, R.style.dialog) {

    /**
     * Only setContent sets this, and download reads it with !!, so setContent must run before the
     * install label is tapped.
     */
    private var url: String? = null
    /**
     * True from the start of download until the success or failure callback runs; the install
     * click handler checks it.
     */
    private var downloading = false

    init {
        setContentView(R.layout.dialog_prompt)
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        // A tap while the file is downloading starts no second download.
        findViewById<TextView>(R.id.tv_version_install).setOnClickListener {
            if (!downloading) download()
        }

    }

    fun setContent(content: String,url: String) {
        val tv_version_content = findViewById<TextView>(R.id.tv_version_content)
        tv_version_content.text = content
        this.url = url
    }

    private fun download(){
        // Set before the request starts so that a tap arriving before any callback is ignored.
        downloading = true
        DownloadUtils.getInstance().download(url!!,FileUtils.getPATH(),object : IOnDownloadListener{
            override fun onDownloadSuccess(path: String?) {
                // Clearing the flag lets the next tap start a new download. Only the background
                // and the bar are restored, so the label keeps its last progress text.
                downloading = false
                findViewById<TextView>(R.id.tv_version_install).background = context.resources.getDrawable(R.drawable.bg_blue_20radius_bottom)
                findViewById<ProgressBar>(R.id.pb_process).visibility = View.INVISIBLE
            }

            override fun onDownloading(progress: Int) {
                findViewById<TextView>(R.id.tv_version_install).background = null
                // A report of 42 shows the fixed prefix followed by "42%", and the bar gets the
                // same 42.
                findViewById<TextView>(R.id.tv_version_install).text = "正在更新" + progress+"%"
                findViewById<ProgressBar>(R.id.pb_process).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.pb_process).progress = progress
            }

            override fun onDownloadFailed() {
                // Restores the label and the bar the same way as success does, and also shows a
                // toast.
                downloading = false
                Tools.showToast("下载失败")
                findViewById<TextView>(R.id.tv_version_install).background = context.resources.getDrawable(R.drawable.bg_blue_20radius_bottom)
                findViewById<ProgressBar>(R.id.pb_process).visibility = View.INVISIBLE
            }
        })
    }
}
