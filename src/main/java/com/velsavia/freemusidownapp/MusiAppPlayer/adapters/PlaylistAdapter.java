/*
 * Lists Playlist items in a RecyclerView with a title, a pluralised song count and fast-scroll
 * letters. Every playlist except those with id -1 gets a popup menu to rename or delete it. A menu
 * choice opens a PlayerDialogs dialog, and the dialog's callback writes the change through
 * MusicUtils, updates the in-memory list and notifies the affected rows. Each menu listener and
 * callback carries the adapter position from the bind that created it. Row taps go to the
 * OnPlaylistClickListener, separately from the menu icon.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.PlayerDialogs;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Playlist;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.TypefaceCache;
import com.velsavia.freemusidownapp.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * The caller's list object until setPlaylists copies it; the delete callback removes items
     * from whichever list is current.
     */
    private ArrayList<Playlist> playlists;
    private Context context;
    private OnPlaylistClickListener listener;

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists, OnPlaylistClickListener listener){
        this.context = context;
        this.playlists = playlists;
        this.listener = listener;
    }

    /**
     * Refills the list in place without notifying the view; the caller must trigger the redraw.
     */
    public void updatePlaylists(ArrayList<Playlist> newPlaylists) {
        playlists.clear();
        playlists.addAll(newPlaylists);
    }

    /**
     * Copies the references into a new list and redraws all rows. Positions held by open menus or
     * dialogs refer to the old list after this call.
     */
    public void setPlaylists(ArrayList<Playlist> playlists) {
        this.playlists = new ArrayList<>();
        this.playlists.addAll(playlists);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlaylistViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindPlaylistViewHolder((PlaylistViewHolder) holder, position);
    }

    public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new PlaylistViewHolder(inflater.inflate(R.layout.list_item_other_musiplayer, parent, false));
    }

    public void bindPlaylistViewHolder(PlaylistViewHolder holder, int position) {
        holder.bind(playlists.get(position));

        // Playlists with id -1 have no menu
        if (playlists.get(position).getId() == -1) {
            holder.menuView.setVisibility(View.GONE);
        } else {
            // Both branches set visibility because holders are recycled: a holder last bound to an
            // id -1 playlist would otherwise keep its icon hidden. The click listener is replaced
            // on every bind, so it carries this row's current position.
            holder.menuView.setVisibility(View.VISIBLE);
            attachMenuListener(holder, position);
        }
    }

    @Override
    public String getSectionName(int position) {
        // First character of the title for the fast-scroll bubble, or an empty string for an empty
        // title.
        return playlists.get(position).getTitle().length() == 0 ? "" : Character.toString(playlists.get(position).getTitle().charAt(0));
    }

    private void attachMenuListener(PlaylistViewHolder holder, int position) {
        holder.menuView.setOnClickListener(new PlaylistMenuClickListener(holder, position));
    }

    public interface OnPlaylistClickListener {
        void onPlaylistClick(Playlist playlist);
    }

    /**
     * Holds the position from bind time. The position is read again only when a menu item is
     * chosen, so it is correct only while the list has not shifted since that bind.
     */
    class PlaylistMenuClickListener implements View.OnClickListener {
        final PlaylistViewHolder holder;
        final int position;

        PlaylistMenuClickListener(PlaylistViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The icon is drawn in the accent color at full opacity while the popup is open; the
            // dismiss listener below restores it.
            holder.menuView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
            holder.menuView.setAlpha(1f);

            PopupMenu menu = new PopupMenu(context, v);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The playlist is looked up by the stored position at the moment of the
                    // choice, and that same position goes to the dialog for the later notify call.
                    switch (item.getItemId()) {
                        case R.id.menu_rename_playlist:
                            showRenameDialog(playlists.get(position), position);
                            break;

                        case R.id.menu_delete_playlist:
                            showDeleteDialog(playlists.get(position), position);
                            break;
                    }
                    // Both handled choices still return false; the dialogs do the actual work.
                    return false;
                }
            });

            menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    // Back to the idle look: black tint at 0.38 alpha, the same as before the tap.
                    holder.menuView.setColorFilter(ContextCompat.getColor(context, R.color.tintColorBlack));
                    holder.menuView.setAlpha(0.38f);
                }
            });

            // The menu resource supplies the rename and delete items matched above; it must be
            // inflated before show.
            menu.inflate(R.menu.playlist_menu_musiplayer);
            menu.show();
        }
    }

    /**
     * The dialog reports the new name to RenameInputListener, which keeps this playlist and
     * position.
     */
    private void showRenameDialog(Playlist playlist, int position) {
        PlayerDialogs.showRenamePlaylistDialog(context, playlist, new RenameInputListener(playlist, position));
    }

    private void showDeleteDialog(Playlist playlist, int position) {
        PlayerDialogs.showDeletePlaylistDialog(context, playlist, new DeleteConfirmListener(playlist, position));
    }

    class RenameInputListener implements MaterialDialog.InputCallback {
        final Playlist playlist;
        final int position;

        RenameInputListener(Playlist playlist, int position) {
            this.playlist = playlist;
            this.position = position;
        }

        @Override
        public void onInput(MaterialDialog dialog, CharSequence input) {
            // Writes the name to storage first, then updates the in-memory object, then rebinds
            // the single row so the new title appears.
            MusicUtils.renamePlaylist(context, input.toString(), playlist.getId());
            playlist.setTitle(input.toString());
            notifyItemChanged(position);
        }
    }

    class DeleteConfirmListener implements MaterialDialog.SingleButtonCallback {
        final Playlist playlist;
        final int position;

        DeleteConfirmListener(Playlist playlist, int position) {
            this.playlist = playlist;
            this.position = position;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            // Deletes from storage, then removes the item from the list before notifying. The
            // counts the RecyclerView sees must match the list at that moment.
            MusicUtils.deletePlaylist(context, playlist.getId());
            playlists.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows from the removed position on so their menu listeners pick up
            // shifted positions. E.g. with 5 playlists, deleting index 2 leaves 4, and the item
            // that was at 3 is rebound as 2.
            notifyItemRangeChanged(position, getItemCount());
        }
    }

    /**
     * Holder for one playlist row; the adapter sets menuView per bind instead of here.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView, subtitleView;
        ImageView menuView;
        Playlist playlist;

        PlaylistViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.textSubtitle);
            menuView = (ImageView) itemView.findViewById(R.id.imgMenu);

            titleView.setTypeface(TypefaceCache.loadTypeface(context, "Roboto-Regular"));
            subtitleView.setTypeface(TypefaceCache.loadTypeface(context, "Roboto-Regular"));
        }

        void bind(Playlist playlist) {
            this.playlist = playlist;

            int numberOfSongs = playlist.getSize();
            subtitleView.setText(context.getResources().getQuantityString(R.plurals.numberOfSongs, numberOfSongs, numberOfSongs));

            titleView.setText(playlist.getTitle());
        }

        @Override
        public void onClick(View view) {
            // A tap anywhere on the row except the menu icon reports the playlist from the latest
            // bind; nothing happens when no listener is set.
            if (listener != null) {
                listener.onPlaylistClick(playlist);
            }
        }
    }
}
