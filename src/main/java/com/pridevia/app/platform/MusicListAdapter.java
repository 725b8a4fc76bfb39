package com.pridevia.app.platform;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import live.yidaobo.app.R;

/**
 * Background music playlist: a click plays the item, the item's action removes it.
 */
public final class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.ViewHolder> {
    private final BackgroundMusicPlayer player;

    public MusicListAdapter(BackgroundMusicPlayer player) {
        this.player = player;
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView action;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.music_item_title);
            action = itemView.findViewById(R.id.music_item_remove);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(player.getPlaylist().get(position).getName());
        holder.itemView.setOnClickListener(new MusicItemClickListener(this, position, 0));
        holder.action.setOnClickListener(new MusicItemClickListener(this, position, 1));
    }

    @Override
    public int getItemCount() {
        return player.getPlaylist().size();
    }

    static void onItemClicked(MusicListAdapter adapter, int position, View view) {
        adapter.player.play(position);
    }

    static void onItemActionClicked(MusicListAdapter adapter, int position, View view) {
        adapter.player.removeMusic(position);
        adapter.notifyDataSetChanged();
    }
}
