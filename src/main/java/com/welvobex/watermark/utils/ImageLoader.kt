/*
 * Glide extensions that load a URL into this ImageView; the circle version crops it round over an
 * avatar placeholder.
 */
package com.welvobex.watermark.utils

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.welvobex.watermark.R

fun ImageView.loadAdImage(url: String?) {
    Glide.with(this).load(url).into(this)
}

fun ImageView.loadCircleImage(url: String?) {
    Glide.with(this).load(url).circleCrop().placeholder(R.drawable.bmp_avatar).into(this)
}
