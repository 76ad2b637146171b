/*
 * Adapts a fixed list of BaseFragment pages to a FragmentPagerAdapter. The behavior flag is passed
 * straight through, and the page count is the list's size.
 */
package com.welvobex.watermark.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.welvobex.watermark.ui.base.BaseFragment

/**
 * One page per fragment, in list order.
 */
class ViewPagerAdapter(fm: FragmentManager, behavior: Int, private val fragments: List<BaseFragment>) :
    FragmentPagerAdapter(fm, behavior) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
