/*
 * RecyclerView adapter for DownloadEntry rows, each showing a title, an icon glyph and a delete
 * glyph, with clicks routed to a TrackActionListener. Mode 0 lists audio: the icon follows the
 * entry's active flag, and taps play or stop the entry. Mode 1 shows a video-download icon, and
 * taps open the file. Entries are found by videoId, the first match wins, and each change calls
 * the matching notify method so only that row is redrawn. The active flag drives the row's
 * selected state and the play icon; the selected flag makes the title bold.
 */
package com.velsavia.freemusidownapp.music;

import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavia.freemusidownapp.R;

import java.util.List;

public class TrackAdapter extends RecyclerView.Adapter {



    /**
     * The caller's list is held directly, so addItem and removeItem change the caller's list too.
     */
    private List<DownloadEntry> items;
    private RowClickListener rowClickListener;
    private TrackActionListener listener;
    private DeleteClickListener deleteClickListener;
    /**
     * 0 and 1 choose the icon and the tap behavior; any other value gets neither mode-specific
     * branch.
     */
    private int mode;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRowHolder((TrackViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    public TrackAdapter(List<DownloadEntry> items, TrackActionListener listener, int downloadMode) {
        this.items = items;
        this.listener = listener;
        this.mode= downloadMode;
        this.deleteClickListener = new DeleteClickListener();
        this.rowClickListener = new RowClickListener();

    }

    /**
     * The break right after remove is required: continuing the for-each over the changed list
     * would throw ConcurrentModificationException. If no id matches, nothing changes.
     */
    public void removeItem(String videoId){
        int position=0;
        for(DownloadEntry entry:items){
            if(entry.videoId.equals(videoId)){
                items.remove(position);
                notifyItemRemoved(position);
                break;
            }
            position++;
        }

    }

    /**
     * Sets the flag that makes the title bold in bindRowHolder.
     */
    public void setItemFlag(String videoId, boolean flag) {
        int position=0;
        for(DownloadEntry entry:items){
            if(entry.videoId.equals(videoId)){
                entry.selected=flag;
                notifyItemChanged(position);
                break;
            }
            position++;
        }
    }
    /**
     * Does the same as markItemSelected: it sets active, not selected.
     */
    public void setItemSelected(String videoId,boolean flag) {
        int position=0;
        for(DownloadEntry entry:items){
            if(entry.videoId.equals(videoId)){
                entry.active=flag;
                notifyItemChanged(position);
                break;
            }
            position++;
        }
    }

    public TrackViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drawer_row_musi, parent, false);
        TrackViewHolder holder = new TrackViewHolder(view);
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(rowClickListener);
        holder.itemView.setBackgroundResource(R.drawable.row_selector_musi);
        holder.deleteView.setOnClickListener(deleteClickListener);

        // The mode 1 icon is set once here because bindRowHolder only rewrites the icon in mode 0,
        // where it depends on active.
        if(mode==1){
            holder.iconView.setText(StringLoader.getDecodedString(holder.iconView.getContext(),R.string.video_download));

        }

        return holder;
    }

    public void markItemSelected(String videoId,boolean mark) {
        int position=0;
        for(DownloadEntry entry:items){
            if(entry.videoId.equals(videoId)){
                entry.active=mark;
                notifyItemChanged(position);
                break;
            }
            position++;
        }
    }

    /**
     * Swaps the reference; the old list is no longer touched by this adapter.
     */
    public void replaceItems(List<DownloadEntry>items){
        this.items=items;
        notifyDataSetChanged();
    }

    /**
     * Tagging both the row and the delete view lets the click listeners get the entry without
     * knowing its position. The delete text is reset to the trash glyph on every bind, which
     * clears a pending confirmation left on a recycled view.
     */
    public void bindRowHolder(TrackViewHolder holder, int position) {
        DownloadEntry item = items.get(position);
        holder.titleView.setText(item.title);
        holder.itemView.setTag(item);
        holder.itemView.setSelected(item.active);

        holder.deleteView.setText(StringLoader.getDecodedString(holder.deleteView.getContext(), R.string.icon_trash));
        holder.deleteView.setTag(item);
        holder.titleView.setTypeface(null, item.selected?Typeface.BOLD:Typeface.NORMAL);

        if(mode==0){
            holder.iconView.setText(StringLoader.getDecodedString(holder.iconView.getContext(), item.active ? R.string.play_string_name : R.string.audio_download));
        }

    }

    /**
     * New entries go to the top at index 0.
     */
    public void addItem(DownloadEntry entry){
        items.add(0,entry);
        notifyItemInserted(0);

    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return items != null ? items.size() : 0;
    }


    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView iconView;
        public TextView deleteView;


        public TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_name);
            iconView = (TextView) itemView.findViewById(R.id.item_icon);
            deleteView = (TextView) itemView.findViewById(R.id.item_delete);
            // Both views use the cached icon font, so their glyph strings render as icons.
            iconView.setTypeface(TypefaceCache.loadTypeface(iconView.getContext(), StringLoader.getDecodedString(iconView.getContext(), R.string.font_awesome_file_name)));
            deleteView.setTypeface(TypefaceCache.loadTypeface(deleteView.getContext(), StringLoader.getDecodedString(deleteView.getContext(), R.string.font_awesome_file_name)));

        }

    }

    // first tap asks for confirmation, second tap deletes the entry
    private class DeleteClickListener implements View.OnClickListener {

        /**
         * The confirmation text stays until the next bind resets it. On the second tap, an entry
         * that is playing is stopped first, then removed, then reported with the current mode. A
         * -1 duration is Snackbar.LENGTH_SHORT.
         */
        @Override
        public void onClick(View view) {
            TextView delete = (TextView) view;
            if( delete.getText().equals(StringLoader.getDecodedString(view.getContext(),R.string.icon_trash))){
                delete.setText(StringLoader.getDecodedString(view.getContext(),R.string.question_sure));

            }else{
                DownloadEntry entry= (DownloadEntry) view.getTag();
                if(entry!=null){
                    if(entry.active){
                        listener.onItemStop(entry);
                    }
                    removeItem(entry.videoId);
                    listener.onItemDeleted(entry,mode);
                    Snackbar.make((View)view.getParent(),StringLoader.getDecodedString(view.getContext(), R.string.deleted_string_name),-1).show();
                }
            }


        }
    }

    /**
     * Decides from file presence, mode and the active flag whether a tap downloads, opens, stops
     * or plays the entry.
     */
    private class RowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            DownloadEntry item= (DownloadEntry) view.getTag();
            // A missing file always triggers a download, whatever the mode.
            if(!item.fileExists()){
                listener.onItemDownload(item,mode);

            }else{
                if(mode!=0){
                    listener.onItemOpen(item);

                }else{
                    // Stopping clears active. Playing first clears the bold flag, then marks the
                    // entry active. Other entries' active flags are not cleared here.
                    if(item.active){
                        listener.onItemStop(item);
                        markItemSelected(item.videoId,false);

                    }else{
                        setItemFlag(item.videoId,false);
                        markItemSelected(item.videoId,true);
                        listener.onItemPlay(item);

                    }

                }
            }

        }
    }

    /**
     * Implemented by the screen that owns the adapter; the mode-taking methods receive this
     * adapter's mode.
     */
    interface TrackActionListener{

        void onItemPlay(DownloadEntry item);
        void onItemDeleted(DownloadEntry item,int mode);
        void onItemStop(DownloadEntry item);
        void onItemDownload(DownloadEntry item,int mode);
        void onItemOpen(DownloadEntry item);


    }
}
