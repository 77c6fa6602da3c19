/*
 * RecyclerView adapter for an image picker grid. It reads from the list it is given, sizes the
 * grid as that list plus one add tile, and tells three listeners about add taps, tile taps and
 * removals. Glide loads each tile's image. After a removal the whole grid is redrawn before the
 * remove listener hears the old position.
 */
package com.prilaria.disco.merchant.ui.storesettings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.entity.LocalMedia;
import com.prilaria.disco.merchant.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picked images as tiles (position = index in the list), each with a remove button, followed by an
 * "add" tile while fewer than selectMax are shown. Removing edits the list given to setList.
 */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {
    private static final int TYPE_ADD = 1;
    private static final int TYPE_PICTURE = 2;

    private final Context mContext;
    private final onAddPicClickListener mOnAddPicClickListener;
    private List<LocalMedia> list = new ArrayList<>();
    /**
     * Defaults to 9; once the list holds this many images, the add tile disappears.
     */
    private int selectMax = 9;
    private OnItemClickListener mOnItemClickListener;
    private OnRemoveListener mOnRemoveListener;

    public interface onAddPicClickListener {
        void onAddPicClick();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    public interface OnRemoveListener {
        void onRemove(int position);
    }

    public GridImageAdapter(Context context, onAddPicClickListener listener) {
        mContext = context;
        mOnAddPicClickListener = listener;
    }

    public List<LocalMedia> getList() {
        return list;
    }

    public void setList(List<LocalMedia> list) {
        // Keeps the caller's list rather than copying it and does not notify, so the caller must
        // refresh the adapter after setting it.
        this.list = list == null ? new ArrayList<LocalMedia>() : list;
    }

    public int getSelectMax() {
        return selectMax;
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnRemoveListener(OnRemoveListener listener) {
        mOnRemoveListener = listener;
    }

    @Override
    public int getItemCount() {
        // E.g. 3 images with selectMax 9 give 4 items, the last one being the add tile; 9 images
        // give 9 items and no add tile.
        return list.size() < selectMax ? list.size() + 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Index list.size() exists only while the add tile is shown, so a full grid returns only
        // picture types.
        return position == list.size() ? TYPE_ADD : TYPE_PICTURE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.grid_image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            holder.image.setImageResource(android.R.drawable.ic_input_add);
            holder.delete.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(v -> mOnAddPicClickListener.onAddPicClick());
            return;
        }
        LocalMedia media = list.get(position);
        // The compressed file is shown when the media was compressed; otherwise the original path
        // is used.
        Glide.with(mContext).load(media.isCompressed() ? media.getCompressPath() : media.getPath()).into(holder.image);
        holder.delete.setVisibility(View.VISIBLE);
        holder.delete.setOnClickListener(v -> {
            // The live adapter position is read at click time, because earlier removals may have
            // shifted this holder since it was bound; NO_POSITION means it is no longer laid out.
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            list.remove(index);
            // A full refresh renumbers the tiles and brings back the add tile once the list drops
            // below selectMax.
            notifyDataSetChanged();
            if (mOnRemoveListener != null) {
                mOnRemoveListener.onRemove(index);
            }
        });
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(holder.getAdapterPosition(), v);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView delete;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.fiv);
            delete = view.findViewById(R.id.iv_del);
        }
    }
}
