/*
 * Shows a list of thumbnail bitmaps in a RecyclerView, one image per item. Each frame passed to
 * addBitmaps is appended to mBitmaps, and every item is rebound from that list by position. Each
 * holder sets its image width when it is created, so items of a fixed width fill the screen width
 * minus the side margins.
 */
package com.welvobex.watermark.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvobex.watermark.R;
import com.welvobex.watermark.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoClipAdapter extends RecyclerView.Adapter {

    private LayoutInflater mInflater;

    private Context context;
    /**
     * Item order and adapter position are the same as the index in this list; the class only ever
     * appends to it.
     */
    private List<Bitmap> mBitmaps = new ArrayList<>();


    public VideoClipAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrimmerViewHolder(mInflater.inflate(R.layout.item_video_clip, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TrimmerViewHolder viewHolder = (TrimmerViewHolder) holder;
        viewHolder.thumbImageView.setImageBitmap(mBitmaps.get(position));
    }


    @Override
    public int getItemCount() {
        return mBitmaps.size();
    }

    /**
     * Appends one frame and then rebinds every item with notifyDataSetChanged, not only the new
     * position.
     */
    public void addBitmaps(Bitmap bitmap) {
        mBitmaps.add(bitmap);
        notifyDataSetChanged();

    }

    private final class TrimmerViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbImageView;

        TrimmerViewHolder(View itemView) {
            super(itemView);
            thumbImageView = itemView.findViewById(R.id.thumb);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) thumbImageView.getLayoutParams();
            // Takes a 35dp margin off each side and splits what is left into ten equal widths,
            // using integer division. For example, on a 1080px-wide screen where dp2px(35) returns
            // 105, (1080 - 210) / 10 = 87px per thumbnail.
            int width = (ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(35) * 2) / 10;
            lp.width = width;
        }
    }

}
