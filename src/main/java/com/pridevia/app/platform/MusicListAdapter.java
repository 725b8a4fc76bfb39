/*
 * Shows the music items as RecyclerView rows, marking the one at playingIndex with a leading
 * arrow. setItems replaces the list and the mark and rebinds every row; each bind attaches click
 * listeners that carry the row position, and the static onItemClicked and onItemActionClicked pass
 * that position to the matching callback.
 */
package com.pridevia.app.platform;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;
import live.yidaobo.app.R;

/**
 * Background-music playlist of the director's audio panel. A row tap and its remove button report
 * the row position to the callbacks; the playing row is highlighted.
 */
public final class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.Holder> {
    final Function1<Integer, ?> onItemAction;
    final Function1<Integer, ?> onItemClick;
    List<BackgroundMusicPlayer.MusicItem> items = new ArrayList<>();
    /**
     * -1 matches no position, so no row is marked.
     */
    int playingIndex = -1;

    public MusicListAdapter(Function1<Integer, ?> onItemAction, Function1<Integer, ?> onItemClick) {
        this.onItemAction = onItemAction;
        this.onItemClick = onItemClick;
    }

    public void setItems(List<BackgroundMusicPlayer.MusicItem> items, int playingIndex) {
        // Copied, so later changes to the caller's list stay unseen until the next setItems.
        this.items = new ArrayList<>(items);
        this.playingIndex = playingIndex;
        // A full rebind, since both the rows and the marked row may change.
        notifyDataSetChanged();
    }

    public static void onItemClicked(MusicListAdapter adapter, int position, View view) {
        adapter.onItemClick.invoke(position);
    }

    public static void onItemActionClicked(MusicListAdapter adapter, int position, View view) {
        adapter.onItemAction.invoke(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.name.setText((position == playingIndex ? "▶ " : "") + items.get(position).getName());
        // The position is fixed at bind time; the full rebind in setItems keeps it in step with
        // items.
        holder.itemView.setOnClickListener(new MusicItemClickListener(this, position, 0));
        holder.remove.setOnClickListener(new MusicItemClickListener(this, position, 1));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final View remove;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.music_item_title);
            remove = view.findViewById(R.id.music_item_remove);
        }
    }
}
