/*
 * Shows ArtistRef items as folder rows in a RecyclerView, using a layout with three text lines:
 * the name, the item's getImageUrl value, and a pluralised count. Rows are inflated into
 * FolderViewHolder instances, and each bind keeps the item so a tap can hand it to the
 * OnFolderClickListener. The fast-scroll section letter is the first character of the name.
 * setFolders swaps in a copied list and redraws, but updateFolders only refills the existing list.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavia.freemusidownapp.MusiAppPlayer.models.ArtistRef;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.TypefaceCache;
import com.velsavia.freemusidownapp.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Holds the caller's list object until setFolders replaces it with a copy, so updateFolders
     * writes into the caller's list too.
     */
    private ArrayList<ArtistRef> folders;
    private Context context;
    private OnFolderClickListener listener;

    public FolderAdapter(Context context, ArrayList<ArtistRef> folders, OnFolderClickListener listener){
        this.context = context;
        this.folders = folders;
        this.listener = listener;
    }

    /**
     * Leaves the RecyclerView un-notified; the caller must request a redraw after this call.
     */
    public void updateFolders(ArrayList<ArtistRef> newFolders) {
        folders.clear();
        folders.addAll(newFolders);
    }

    /**
     * Copies the item references into a new list and then rebinds every row, so later edits to the
     * argument list stay invisible to the adapter.
     */
    public void setFolders(ArrayList<ArtistRef> folders) {
        this.folders = new ArrayList<>();
        this.folders.addAll(folders);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindFolderViewHolder((FolderViewHolder) holder, position);
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new FolderViewHolder(inflater.inflate(R.layout.list_item_folder_musiplayer, parent, false));
    }

    public void bindFolderViewHolder(FolderViewHolder holder, int position) {
        holder.bind(folders.get(position));
    }

    @Override
    public String getSectionName(int position) {
        // Returns the name's first character for the fast-scroll bubble, e.g. "Music" gives "M",
        // or an empty string when the name is empty.
        return folders.get(position).getName().length() == 0 ? "" : Character.toString(folders.get(position).getName().charAt(0));
    }

    public interface OnFolderClickListener {
        void onFolderClick(ArtistRef folder);
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView, subtitleView, otherView;
        ArtistRef folder;

        FolderViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.textSubtitle);
            otherView = (TextView) itemView.findViewById(R.id.textOther);

            // Unlike the other row layouts, this one has a third text view, which also gets the
            // same font.
            titleView.setTypeface(TypefaceCache.loadTypeface(context, "Roboto-Regular"));
            subtitleView.setTypeface(TypefaceCache.loadTypeface(context, "Roboto-Regular"));
            otherView.setTypeface(TypefaceCache.loadTypeface(context, "Roboto-Regular"));
        }

        void bind(ArtistRef folder) {
            this.folder = folder;

            int numberOfSongs = folder.getCount();
            // getCount drives both the plural choice and the number in the text, e.g. 0 gives the
            // locale's zero or other form with 0.
            String numSongsString = context.getResources().getQuantityString(R.plurals.numberOfSongs, numberOfSongs, numberOfSongs);

            titleView.setText(folder.getName());
            // The second line shows the getImageUrl value as plain text; no image is loaded.
            subtitleView.setText(folder.getImageUrl());
            otherView.setText(numSongsString);
        }

        @Override
        public void onClick(View view) {
            // Reports the item bound last, which is the one this recycled row shows now; taps do
            // nothing without a listener.
            if (listener != null) {
                listener.onFolderClick(folder);
            }
        }
    }
}
