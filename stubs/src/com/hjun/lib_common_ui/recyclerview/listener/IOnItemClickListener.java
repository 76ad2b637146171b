// Stand-in for the maker's UI library (com.hjun lib_common_ui), which is not served: only the item
// click listener the app implements.
package com.hjun.lib_common_ui.recyclerview.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface IOnItemClickListener {
    void onItemClick(View itemView, RecyclerView.ViewHolder viewHolder, int position);

    boolean onItemLongClick(View itemView, RecyclerView.ViewHolder viewHolder, int position);
}
