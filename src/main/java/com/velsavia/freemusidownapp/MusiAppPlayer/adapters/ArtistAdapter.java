/*
 * Lists SongRef items as artist rows in a RecyclerView, each showing a title and a pluralised
 * count, with fast-scroll section letters taken from the title. Rows are inflated into
 * ArtistViewHolder instances, and each bind stores the item in the holder so a tap reports it to
 * the OnArtistClickListener. setArtists installs a copied list and redraws, whereas updateArtists
 * rewrites the current list without telling the view.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsavia.freemusidownapp.MusiAppPlayer.models.SongRef;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.TypefaceCache;
import com.velsavia.freemusidownapp.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class ArtistAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Starts out as the caller's own list object; only setArtists replaces it with a private copy.
     */
    private ArrayList<SongRef> artists;
    private Context context;
    private OnArtistClickListener listener;

    public ArtistAdapter(Context context, ArrayList<SongRef> artists, OnArtistClickListener listener){
        this.context = context;
        this.artists = artists;
        this.listener = listener;
    }

    /**
     * Does not notify the RecyclerView; rows keep showing old data until the caller triggers a
     * notify call.
     */
    public void updateArtists(ArrayList<SongRef> newArtists) {
        artists.clear();
        artists.addAll(newArtists);
    }

    /**
     * Makes a new list holding the same item references, so the caller's list can change
     * afterwards without affecting the adapter. It then asks the view to rebind all rows.
     */
    public void setArtists(ArrayList<SongRef> artists) {
        this.artists = new ArrayList<>();
        this.artists.addAll(artists);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createArtistViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindArtistViewHolder((ArtistViewHolder) holder, position);
    }

    public ArtistViewHolder createArtistViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new ArtistViewHolder(inflater.inflate(R.layout.list_item_other_musiplayer, parent, false));
    }

    public void bindArtistViewHolder(ArtistViewHolder holder, int position) {
        holder.bind(artists.get(position));
    }

    @Override
    public String getSectionName(int position) {
        // Section letter for the fast scroller: the title's first character, e.g. "Beatles" gives
        // "B", or an empty string when the title has no characters.
        return artists.get(position).getTitle().length() == 0 ? "" : Character.toString(artists.get(position).getTitle().charAt(0));
    }

    public interface OnArtistClickListener {
        void onArtistClick(SongRef artist);
    }

    public class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView, subtitleView;
        ImageView menuView;
        SongRef artist;

        ArtistViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.textSubtitle);
            menuView = (ImageView) itemView.findViewById(R.id.imgMenu);

            // The row layout is shared with other lists; artist rows hide its menu icon for good,
            // because bind never shows it again.
            menuView.setVisibility(View.GONE);

            titleView.setTypeface(TypefaceCache.loadTypeface(context, "Roboto-Regular"));
            subtitleView.setTypeface(TypefaceCache.loadTypeface(context, "Roboto-Regular"));
        }

        void bind(SongRef artist) {
            this.artist = artist;

            // The count shown comes from the item's getTrackNumber value. The same number chooses
            // the plural form and fills it, e.g. 3 gives the "3" plural text.
            int numberOfSongs = artist.getTrackNumber();
            String numSongsString = context.getResources().getQuantityString(R.plurals.numberOfSongs, numberOfSongs, numberOfSongs);

            titleView.setText(artist.getTitle());
            subtitleView.setText(numSongsString);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored when no listener was given; otherwise the item from the latest bind
            // is passed on.
            if (listener != null) {
                listener.onArtistClick(artist);
            }
        }
    }
}
