/*
 * Shows a list of FormatBean entries, one inflated row per entry, with the format name in
 * tv_format_name. Clicks go to the listener set through setOnItemClickListener. Each row's colours
 * follow the bean's selected flag when the row is bound, so a caller that changes selected must
 * notify the adapter before the row redraws. The adapter holds the caller's list reference, so
 * edits to that list show up once the adapter is notified.
 */
package com.welvobex.watermark.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hjun.lib_common_ui.recyclerview.listener.IOnItemClickListener;
import com.welvobex.watermark.R;
import com.welvobex.watermark.ui.model.FormatBean;

import java.util.List;

/**
 * Lists the target formats; the selected one is drawn blue, the others gray.
 */
public class FormatAdapter extends RecyclerView.Adapter<FormatAdapter.FormatViewHolder> {

    private Context context;
    private LayoutInflater mInflater;
    private int layoutId;
    private List<FormatBean> mList;
    private IOnItemClickListener mListener;

    public FormatAdapter(Context context, int layoutId, List<FormatBean> list) {
        this.context = context;
        this.layoutId = layoutId;
        this.mList = list;
        mInflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(IOnItemClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public FormatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on every bind, so they read the position
        // when the click happens instead of capturing one.
        final FormatViewHolder holder = new FormatViewHolder(mInflater.inflate(layoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION means the row was removed, or the data changed and no layout has run
                // since; such clicks are dropped, as are all clicks while no listener is set.
                if (mListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(v, holder, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false, leaving the long press unconsumed, when there is no listener or
                // no position; otherwise the listener's answer decides.
                return mListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION
                        && mListener.onItemLongClick(v, holder, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FormatViewHolder holder, int position) {
        FormatBean bean = mList.get(position);
        holder.tvName.setText(bean.getFormat());
        // Both branches set the background and the text colour, because a recycled row may still
        // carry the other state's look.
        if (bean.getSelected()) {
            holder.tvName.setBackgroundResource(R.drawable.bg_blue_1stroke_4radius_shape);
            holder.tvName.setTextColor(context.getResources().getColor(R.color.color_blue_30A0FF));
        } else {
            holder.tvName.setBackgroundResource(R.drawable.bg_gray_e5eaf3_4radius_shape);
            holder.tvName.setTextColor(context.getResources().getColor(R.color.color_gray_99ADBE));
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public static final class FormatViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;

        FormatViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_format_name);
        }
    }
}
