/*
 * Full-screen hint overlay for the video area. setType shifts the hint image and sets its tip text
 * for each mode, and the first touch closes the overlay and records through SharedPreferencesUtils
 * that it was seen.
 */
package com.welvobex.watermark.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.LinearLayout
import com.welvobex.watermark.R
import com.welvobex.watermark.utils.ScreenUtils
import com.welvobex.watermark.utils.SharedPreferencesUtils
import kotlinx.android.synthetic.main.dialog_layer.*

/**
 * @description:视频区域手势提示
 */
class LayerDialog(context: Context) : Dialog(context, R.style.dialog) {

    init {
        setContentView(R.layout.dialog_layer)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Dialog.onTouchEvent receives touches that no child view consumed, so any such tap
        // cancels the overlay.
        cancel()
        SharedPreferencesUtils.setHasLayer(true)
        return super.onTouchEvent(event)
    }

    fun setType(type:Int){
        val lp = iv_layer.layoutParams as LinearLayout.LayoutParams

        // Type 3 pushes the image 73 dp down. Any other type pulls it 102 dp up, and only types 2
        // and 4 replace the layout's tip text.
        when(type){
            3->{
                //文字水印
                lp.setMargins(0, ScreenUtils.dp2px(73), 0,0)
            }
            else->{
                if (type == 2) {
                    //图片水印
                    tv_layer_tips.text = "水印区域，拖动可改变大小位置"
                } else if (type == 4) {
                    //剪裁
                    tv_layer_tips.text = "剪裁区域，拖动可改变大小位置"
                }
                lp.setMargins(0, -ScreenUtils.dp2px(102), 0,0)
            }
        }
        iv_layer.layoutParams = lp
    }



}
