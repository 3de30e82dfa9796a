/*
 * Shows the playback queue as a reorderable list, with fast-scroll letters and a popup menu on
 * each row. Each move, removal or delete first edits the list, then shifts the stored current-song
 * index in InventoryStore so it still points at the same song, then notifies the adapter. It then
 * sends a matching custom command through the activity's MediaControllerCompat so the playback
 * side makes the same change. Taps on a row send the chosen index, and library changes set flags
 * on one shared result intent. A media controller must be attached to the activity before any tap,
 * move or removal.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.PlayerDialogs;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Playlist;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.DrawableUtils;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.TypefaceCache;
import com.velsavia.freemusidownapp.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class QueueAdapter extends RecyclerView.Adapter implements DraggableItemAdapter, FastScrollRecyclerView.SectionedAdapter {

    /**
     * Provides the context for inflation, typefaces, colors, Glide, InventoryStore and the media
     * controller, and receives the result set by sendResult.
     */
    private Activity activity;
    /**
     * Stored as passed and changed in place by moves and removals, so the row positions always
     * match the indices sent to the playback side.
     */
    private ArrayList<Song> songs;

    /**
     * Created on first use and then reused, so its extras build up across actions.
     */
    private Intent resultIntent;

    public QueueAdapter(Activity activity, ArrayList<Song> songs) {
        // Stable ids let RecyclerView follow a row by its song id through drag moves instead of by
        // position.
        setHasStableIds(true);

        this.activity = activity;
        this.songs = songs;
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty queue rather than throwing.
        return songs == null ? 0 : songs.size();
    }

    public long getItemId(int position) {
        return songs.get(position).getId();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public QueueViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because RecyclerView attaches it itself.
        return new QueueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_queue_musiplayer, parent, false));
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((QueueViewHolder) holder, position);
    }

    public void bindItem(QueueViewHolder holder, int position) {
        holder.bind(songs.get(position), position);

        setClickListener(holder, position);

        // Drag flags come from the library's view holder and are refreshed while a drag is under
        // way.
        int dragState = holder.getDragStateFlags();

        // The background is changed only when the flags were updated; the active flag then
        // chooses the dragging drawable over the normal one.
        if ((dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
            // Highlight the item while it is being dragged
            final int bg;
            if ((dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                bg = R.drawable.bg_item_dragging_active_state_musi;
                DrawableUtils.clearState(holder.container.getForeground());
            } else {
                bg = R.drawable.bg_item_normal_state_musi;
            }
            holder.container.setBackgroundResource(bg);
        }
    }

    @Override
    public String getSectionName(int position) {
        // The fast-scroll bubble shows the first character of the title, and an empty title gives
        // an empty label.
        return songs.get(position).getTitle().length() == 0
                ? "" : Character.toString(Character.valueOf(songs.get(position).getTitle().charAt(0)));
    }

    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return isDragAllowed((QueueViewHolder) holder, position, x, y);
    }

    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return createDragItem((QueueViewHolder) holder, position);
    }

    @Override
    public boolean onCheckCanDrop(int fromPosition, int toPosition) {
        return true;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        // Removing first and then inserting at toPosition gives the final order the drag shows,
        // whichever way the row moved.
        songs.add(toPosition, songs.remove(fromPosition));

        int currentSongIndex = InventoryStore.getInstance().getSongIndex(activity);

        // Suppose the current index is 2. If row 2 moves to 4, the index follows it to 4. If row 5
        // moves to 1, a song lands before the current one, so the index becomes 3. If row 0 moves
        // to 4, a song leaves from before it, so the index becomes 1. Moves that stay on one side
        // leave the index unchanged.
        if (fromPosition == currentSongIndex) {
            InventoryStore.getInstance().setSongIndex(activity, toPosition);
            Log.d(getClass().getSimpleName(), "fromPosition = currentSongIndex");
        } else if (fromPosition > currentSongIndex && toPosition <= currentSongIndex) {
            InventoryStore.getInstance().setSongIndex(activity, currentSongIndex + 1);
            Log.d(getClass().getSimpleName(), "fromPosition > currentSongIndex && toPosition <= currentSongIndex");
        } else if (fromPosition < currentSongIndex && toPosition >= currentSongIndex) {
            InventoryStore.getInstance().setSongIndex(activity, currentSongIndex - 1);
            Log.d(getClass().getSimpleName(), "fromPosition < currentSongIndex && toPosition >= currentSongIndex");
        }

        notifyItemMoved(fromPosition, toPosition);

        Bundle bundle = new Bundle();
        bundle.putInt("move_from_position", fromPosition);
        bundle.putInt("move_to_position", toPosition);
        // The playback side gets the same from and to positions, so its queue is reordered the
        // same way as this list.
        MediaControllerCompat.getMediaController(activity).sendCommand("command_move_song", bundle, null);
    }

    public boolean isDragAllowed(QueueViewHolder holder, int position, int x, int y) {
        /*
        * Check that the user started dragging the drag handle,
        * otherwise return false here to prevent the item view from moving.
        * */
        View item = holder.container;
        ImageView dragHandle = holder.dragHandle;

        // Converts the touch into the container's coordinates, and the translation is rounded to
        // the nearest pixel. For example, left 16 with translationX 3.6 gives 16 + (int) 4.1 = 20,
        // so a touch at x 50 is tested at 30 inside the handle.
        int handleLeft = item.getLeft() + (int) (ViewCompat.getTranslationX(item) + 0.5f);
        int handleTop = item.getTop() + (int) (ViewCompat.getTranslationY(item) + 0.5f);

        return MusicUtils.isTouchInsideView(dragHandle, (x - handleLeft), (y - handleTop));
    }

    public ItemDraggableRange createDragItem(QueueViewHolder holder, int position) {
        return null;
    }

    /**
     * Holds one queue row and sends a song-selected command when the row itself is tapped.
     */
    public class QueueViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder implements View.OnClickListener {

        /**
         * Set on each bind; a click reads the row's current layout position, which the list keeps
         * up to date without a rebind.
         */
        int position;
        TextView titleView,
                subtitleView;
        ImageView dragHandle,
                artView,
                menuView;

        FrameLayout container;

        QueueViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.textSubtitle);
            dragHandle = (ImageView) itemView.findViewById(R.id.dragView);

            artView = (ImageView) itemView.findViewById(R.id.imgArt);
            menuView = (ImageView) itemView.findViewById(R.id.imgMenu);

            container = (FrameLayout) itemView.findViewById(R.id.container);

            // Both text views use the same cached font, loaded once per holder when it is created.
            titleView.setTypeface(TypefaceCache.loadTypeface(activity, "Roboto-Regular"));
            subtitleView.setTypeface(TypefaceCache.loadTypeface(activity, "Roboto-Regular"));
        }

        void bind(Song song, int position) {
            this.position = position;

            titleView.setText(song.getTitle());
            subtitleView.setText(song.getArtist());

            // Art is loaded by album id, and the placeholder shows until the image arrives or if
            // loading fails.
            Glide.with(activity)
                    .load(MusicUtils.getAlbumArtUri(song.getAlbumId()))
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(R.drawable.default_artoo)
                    .into(artView);

            int currentSongState = InventoryStore.getInstance().getSongState(activity);

            // Only the row at the stored current index can take the accent color. In any other
            // state it is styled like every other row, at 0.87 and 0.54 alpha.
            if (position == InventoryStore.getInstance().getSongIndex(activity)) {
                // 3: playing
                if (currentSongState == 3) {
                    titleView.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                    subtitleView.setTextColor(activity.getResources().getColor(R.color.colorAccent));

                    titleView.setAlpha(1f);
                    subtitleView.setAlpha(1f);
                } else {
                    titleView.setTextColor(activity.getResources().getColor(R.color.tintColorBlack));
                    subtitleView.setTextColor(activity.getResources().getColor(R.color.tintColorBlack));

                    titleView.setAlpha(0.87f);
                    subtitleView.setAlpha(0.54f);
                }
            } else {
                titleView.setTextColor(activity.getResources().getColor(R.color.tintColorBlack));
                subtitleView.setTextColor(activity.getResources().getColor(R.color.tintColorBlack));

                titleView.setAlpha(0.87f);
                subtitleView.setAlpha(0.54f);
            }
        }

        public void onClick(View v) {
            // The layout position is read at tap time, so rows that have moved since their last
            // bind still send the right index.
            sendSongSelected(getLayoutPosition());
        }


    }

    private void setClickListener(QueueViewHolder holder, final int position) {
        // A fresh listener is attached on each bind; it reads the row's position when tapped.
        holder.menuView.setOnClickListener(new SongMenuClickListener(holder, position));
    }

    class SongMenuClickListener implements View.OnClickListener {

        final QueueViewHolder holder;
        final int position;

        SongMenuClickListener(QueueViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Each menu action below uses this tap-time position, not the one captured when the
            // listener was made.
            final int position = holder.getLayoutPosition();
            // The menu icon is tinted with the accent color while the popup is open, and the
            // dismiss listener restores the black tint at 0.38 alpha.
            holder.menuView.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorAccent));
            holder.menuView.setAlpha(1f);

            PopupMenu popupMenu = new PopupMenu(activity, view);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_add_to_playlist:
                            showAddToPlaylistDialog(songs.get(position));
                            break;
                        case R.id.menu_delete_song:
                            showDeleteDialog(songs.get(position), position);
                            break;
                        case R.id.menu_remove_from_queue:
                            removeFromQueue(position);
                            break;
                        case R.id.menu_set_as_ringtone:
                            MusicUtils.setAsRingtone(activity, songs.get(position));
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the menu item unconsumed after the action has already
                    // run.
                    return false;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    holder.menuView.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.tintColorBlack));
                    holder.menuView.setAlpha(0.38f);
                }
            });
            popupMenu.inflate(R.menu.song_queue_menu_musiplayer);
            popupMenu.show();
        }
    }

    /**
     * The playback side receives the tapped row's index under "song_index".
     */
    private void sendSongSelected(int position) {
        Bundle b = new Bundle();
        b.putInt("song_index", position);
        MediaControllerCompat.getMediaController(activity).sendCommand("command_song_selected", b, null);
    }

    private void showDeleteDialog(final Song song, int position) {
        final int index = position;
        // The listener keeps both the row index and the song, so the same song is deleted even if
        // it is confirmed later.
        PlayerDialogs.showDeleteSongDialog(activity, song, new DeleteSongListener(index, song));
    }

    class DeleteSongListener implements MaterialDialog.SingleButtonCallback {

        final int position;
        final Song song;

        DeleteSongListener(int position, Song song) {
            this.position = position;
            this.song = song;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            // After the list edit, the steps run in order: delete the file, shift the index,
            // refresh the rows, tell the playback side, and set the result. The index drops by one
            // when the removed row is the current one or comes before it. For example, removing
            // row 1 while row 3 is current stores 2, and removing row 0 while it is current stores
            // -1.
            songs.remove(position);
            MusicUtils.deleteSong(activity, song.getId());

            int currentSongIndex = InventoryStore.getInstance().getSongIndex(activity);

            if ((position == currentSongIndex) || (position < currentSongIndex)) {
                currentSongIndex--;
            }

            InventoryStore.getInstance().setSongIndex(activity, currentSongIndex);

            notifyItemRemoved(position);
            // Rows from the removed position onward are rebound, so their stored positions and the
            // highlight of the current row are refreshed.
            notifyItemRangeChanged(position, getItemCount());

            Bundle bundle = new Bundle();
            bundle.putLong("song_id", song.getId());
            // The delete is identified by song id rather than by index.
            MediaControllerCompat.getMediaController(activity).sendCommand("command_delete_song", bundle, null);

            // Marks the result intent so the calling screen can tell that a song was deleted.
            sendResult("action_delete_song");
        }
    }

    private void showAddToPlaylistDialog(final Song song) {
        // The chooser's selection index i is used against this same list, so the list is passed to
        // both the dialog and the listener.
        final ArrayList<Playlist> playlistsList = MediaLibrary.getInstance().listPlaylists(activity, true);

        PlayerDialogs.showPlaylistChooser(activity, playlistsList, new AddToPlaylistListener(song, playlistsList));
    }

    class AddToPlaylistListener implements MaterialDialog.ListCallback {

        final Song song;
        final ArrayList<Playlist> playlists;

        AddToPlaylistListener(Song song, ArrayList<Playlist> playlists) {
            this.song = song;
            this.playlists = playlists;
        }

        @Override
        public void onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
            MusicUtils.addToPlaylist(activity, song.getId(), playlists.get(i).getId());
            // Adds only the chosen song, then sets its own result flag.
            sendResult("action_add_song_to_playlist");
        }
    }

    private void removeFromQueue(int position) {
        // Follows the same index rule and refresh as a delete, but leaves the file in place and
        // tells the playback side the removed index instead of a song id.
        songs.remove(position);

        int currentSongIndex = InventoryStore.getInstance().getSongIndex(activity);

        if ((position == currentSongIndex) || (position < currentSongIndex)) {
            currentSongIndex--;
        }

        InventoryStore.getInstance().setSongIndex(activity, currentSongIndex);

        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());

        Bundle extras = new Bundle();
        extras.putInt("song_index", position);
        MediaControllerCompat.getMediaController(activity).sendCommand("command_remove_from_queue", extras, null);
    }

    public void addAllToPlaylist(long id) {
        // When the queue is null or empty, nothing is added and no result flag is set.
        if (songs == null || songs.size() == 0) {
            return;
        }
        for (int i = 0; i < songs.size(); i++) {
            MusicUtils.addToPlaylist(activity, songs.get(i).getId(), id);
        }
        sendResult("action_add_all_song_to_playlist");
    }

    /**
     * Each call adds one extra set to true and sets RESULT_OK again with the whole intent. For
     * example, after a delete and then an add to a playlist, the result carries both
     * "action_delete_song" and "action_add_song_to_playlist".
     */
    private void sendResult(String extra) {
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        activity.setResult(Activity.RESULT_OK, resultIntent.putExtra(extra, true));
    }
}
