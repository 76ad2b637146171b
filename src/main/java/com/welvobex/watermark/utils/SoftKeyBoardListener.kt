package com.welvobex.watermark.utils

import android.graphics.Rect
import android.view.View

object SoftKeyBoardListener {
    /**
     * While the soft keyboard covers [bottom], scrolls [root] up so that it shows; scrolls back by
     * the same amount when the keyboard hides.
     */
    fun layoutSlideListener(root: View, bottom: View) {
        var shifted = 0
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val frame = Rect()
            root.getWindowVisibleDisplayFrame(frame)
            val screenHeight = root.rootView.height
            if (screenHeight - frame.bottom > screenHeight / 4) {
                val location = IntArray(2)
                bottom.getLocationInWindow(location)
                val covered = location[1] + bottom.height - frame.bottom
                if (covered > 0) {
                    val before = root.scrollY
                    root.scrollBy(0, covered)
                    shifted += root.scrollY - before
                }
            } else if (shifted != 0) {
                root.scrollBy(0, -shifted)
                shifted = 0
            }
        }
    }
}
