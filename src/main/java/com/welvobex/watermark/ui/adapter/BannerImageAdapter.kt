/*
 * Feeds a list of image URLs to the banner library. Each page is a full-size, centre-cropped
 * ImageView built once per holder, and binding only loads that page's URL into it through
 * loadAdImage.
 */
package com.welvobex.watermark.ui.adapter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.welvobex.watermark.utils.loadAdImage
import com.youth.banner.adapter.BannerAdapter

/**
 * One full-size image page per URL.
 */
class BannerImageAdapter(list: List<String>) : BannerAdapter<String, BannerImageAdapter.ImageHolder>(list) {

    class ImageHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val imageView = ImageView(parent.context)
        // The banner's ViewPager2 requires pages that fill it.
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return ImageHolder(imageView)
    }

    override fun onBindView(holder: ImageHolder, data: String, position: Int, size: Int) {
        // Holders are recycled, so every bind loads the URL again instead of keeping whatever
        // image the view showed before.
        holder.imageView.loadAdImage(data)
    }

    /** Shows [list] instead of the current pages. */
    fun setData(list: List<String>) {
        setDatas(list)
    }
}
