/*
 * Shows a list of AlbumRef items in a RecyclerView, one row per album with its title and a
 * pluralised song count, plus a fast-scroll section letter. onCreateViewHolder inflates a row into
 * an AlbumViewHolder, and onBindViewHolder hands that holder the item at its position. The holder
 * keeps the item so a row tap can pass it to the OnAlbumClickListener. setAlbums replaces the list
 * and redraws the rows, while updateAlbums refills it in place without notifying the view.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsavia.freemusidownapp.MusiAppPlayer.models.AlbumRef;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.TypefaceCache;
import com.velsavia.freemusidownapp.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * The constructor keeps the caller's list object itself, so updateAlbums changes that same
     * list until setAlbums swaps in a new one.
     */
    private ArrayList<AlbumRef> albums;
    private Context context;
    private OnAlbumClickListener listener;

    public AlbumAdapter(Context context, ArrayList<AlbumRef> albums, OnAlbumClickListener listener){
        this.context = context;
        this.albums = albums;
        this.listener = listener;
    }

    /**
     * Clears and refills the current list but does not notify the RecyclerView, so the caller must
     * call a notify method afterwards before the rows change.
     */
    public void updateAlbums(ArrayList<AlbumRef> newAlbums) {
        albums.clear();
        albums.addAll(newAlbums);
    }

    /**
     * Copies the item references into a fresh list, so later changes to the caller's list no
     * longer reach the adapter, then redraws every row.
     */
    public void setAlbums(ArrayList<AlbumRef> albums) {
        this.albums = new ArrayList<>();
        this.albums.addAll(albums);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindAlbumViewHolder((AlbumViewHolder) holder, position);
    }

    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new AlbumViewHolder(inflater.inflate(R.layout.list_item_other_musiplayer, parent, false));
    }

    public void bindAlbumViewHolder(AlbumViewHolder holder, int position) {
        holder.bind(albums.get(position));
    }

    @Override
    public String getSectionName(int position) {
        // Gives the fast-scroll bubble the first character of the title, e.g. "Abbey Road" gives
        // "A". An empty title gives an empty string, so charAt(0) is never called on a string with
        // no characters.
        return albums.get(position).getTitle().length() == 0 ? "" : Character.toString(albums.get(position).getTitle().charAt(0));
    }

    public interface OnAlbumClickListener {
        void onAlbumClick(AlbumRef album);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView, subtitleView;
        ImageView menuView;
        AlbumRef album;

        AlbumViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.textSubtitle);
            menuView = (ImageView) itemView.findViewById(R.id.imgMenu);

            // The shared row layout has a menu icon that album rows do not use, so it is removed
            // from layout here once per holder.
            menuView.setVisibility(View.GONE);

            titleView.setTypeface(TypefaceCache.loadTypeface(context, "Roboto-Regular"));
            subtitleView.setTypeface(TypefaceCache.loadTypeface(context, "Roboto-Regular"));
        }

        void bind(AlbumRef album) {
            this.album = album;

            titleView.setText(album.getTitle());

            int numberOfSongs = album.getTrackCount();
            // getQuantityString picks the locale's plural form for the count and formats the same
            // count into it, e.g. 1 uses the singular text and 12 the plural text with 12 filled
            // in.
            subtitleView.setText(context.getResources().getQuantityString(R.plurals.numberOfSongs, numberOfSongs, numberOfSongs));
        }

        @Override
        public void onClick(View view) {
            // With no listener, row taps do nothing. album is the item from the latest bind, so a
            // recycled holder reports the row it shows now.
            if (listener != null) {
                listener.onAlbumClick(album);
            }
        }
    }
}
