/*
 * Shows DownloadItem entries as grid cells in a RecyclerView. Each cell shows the item's getUrl
 * value as its title, getTitle as its subtitle, and album art loaded by Glide from the item's id.
 * Cells are inflated into SongViewHolder instances, and each bind stores the item so a tap can
 * reach the OnSongClickListener. Fast-scroll letters come from the first character of getUrl.
 * setSongs replaces the list and redraws, while updateSongs refills it in place.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.DownloadItem;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.TypefaceCache;
import com.velsavia.freemusidownapp.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Shared with the caller until setSongs swaps in a copy; updateSongs rewrites this same
     * object.
     */
    private ArrayList<DownloadItem> songs;
    private Context context;
    private OnSongClickListener listener;

    public SongAdapter(Context context, ArrayList<DownloadItem> songs, OnSongClickListener listener){
        this.context = context;
        this.songs = songs;
        this.listener = listener;
    }

    public void updateSongs(ArrayList<DownloadItem> newSongs) {
        // Copied first, since newSongs may be the adapter's own list.
        ArrayList<DownloadItem> copy = new ArrayList<>(newSongs);
        // No notify call follows, so the caller must tell the RecyclerView the data changed.
        songs.clear();
        songs.addAll(copy);
    }

    /**
     * Copies the item references into a new list, then rebinds every cell; later edits to the
     * argument list do not reach the adapter.
     */
    public void setSongs(ArrayList<DownloadItem> songs) {
        this.songs = new ArrayList<>();
        this.songs.addAll(songs);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindSongViewHolder((SongViewHolder) holder, position);
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Uses the grid cell layout, which has an art image view that the list rows of the other
        // adapters lack.
        return new SongViewHolder(inflater.inflate(R.layout.grid_item_musiplayer, parent, false));
    }

    public void bindSongViewHolder(SongViewHolder holder, int position) {
        holder.bind(songs.get(position));
    }

    @Override
    public String getSectionName(int position) {
        // Uses getUrl, the same value shown as each cell's title, so bubble letters match the
        // visible text. E.g. "Track" gives "T", and an empty value gives an empty string.
        return songs.get(position).getUrl().length() == 0 ? "" : Character.toString(songs.get(position).getUrl().charAt(0));
    }

    public interface OnSongClickListener {
        void onSongClick(DownloadItem song);
    }

    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView artView;
        TextView titleView, subtitleView;
        DownloadItem song;

        SongViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.textSubtitle);
            artView = (ImageView) itemView.findViewById(R.id.imgArt);

            titleView.setTypeface(TypefaceCache.loadTypeface(context, "Roboto-Regular"));
            subtitleView.setTypeface(TypefaceCache.loadTypeface(context, "Roboto-Regular"));
        }

        void bind(DownloadItem song) {
            // Each bind starts a new Glide load into artView using the item's id as the album id.
            // Glide replaces any earlier request on that view, so a recycled cell never keeps the
            // previous song's art; the placeholder shows until the load finishes.
            this.song = song;
            titleView.setText(song.getUrl());
            subtitleView.setText(song.getTitle());
            // Load the album art, with the default image as placeholder
            Glide.with(context)
                    .load(MusicUtils.getAlbumArtUri(song.getId()))
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(R.drawable.default_artoo)
                    .into(artView);
        }

        @Override
        public void onClick(View view) {
            // Reports the item from the latest bind. Without a listener, taps are ignored.
            if (listener != null) {
                listener.onSongClick(song);
            }
        }
    }
}
