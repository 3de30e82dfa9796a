/*
 * Shows a list of songs in a RecyclerView and turns row taps and overflow-menu picks into
 * media-session commands, library edits and refreshes of the host screen. Binding fills each row's
 * text and album art and attaches one of three popup menus, chosen by inPlaylist and playlistId.
 * The adapter keeps the song list and a parallel array of song ids in step, and rebuilds the ids
 * after every change so playSong can compare them with the ids saved in InventoryStore. Removal
 * and deletion edit the list, notify the RecyclerView, change the library and then signal the host
 * through sendActionToHost.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;
import com.velsavia.freemusidownapp.MusiAppPlayer.fragment.TabsFragment;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.PlayerDialogs;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MainActivityMusi;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Playlist;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.TypefaceCache;
import com.velsavia.freemusidownapp.R;
import com.google.gson.Gson;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implementing SectionedAdapter lets the fast-scroll RecyclerView ask getSectionName for the label
 * shown beside its thumb.
 */
public class SongListAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * The host activity gives the layout context and the media controller, is passed to library
     * and dialog helpers, and receives refresh or result signals.
     */
    private Activity activity;
    /**
     * Created on first need in sendActionToHost and then reused, so extras from several actions
     * build up in one intent that is passed to setResult each time.
     */
    private Intent resultIntent;

    private ArrayList<Song> songs;
    /**
     * Song ids in the same order as songs; playSong compares this array with the ids saved in
     * InventoryStore to decide whether the player's list must be replaced.
     */
    private long[] songIds;

    /**
     * When false the plain song menu is used; when true playlistId picks between the auto-playlist
     * and editable-playlist menus.
     */
    private boolean inPlaylist;
    private long playlistId;

    /**
     * The caller's list is kept by reference, so removals made here also change the caller's list.
     */
    public SongListAdapter(Activity activity, ArrayList<Song> songs, boolean inPlaylist) {

        this.activity = activity;
        this.songs = songs;
        songIds = MusicUtils.getSongIds(songs);

        this.inPlaylist = inPlaylist;
    }

    /**
     * Empties and refills the current list object in place, then rebuilds the ids; unlike setSongs
     * it does not notify the RecyclerView, so the caller must trigger the redraw.
     */
    public void replaceSongs(ArrayList<Song> songs) {

        this.songs.clear();
        this.songs.addAll(songs);

        songIds = MusicUtils.getSongIds(this.songs);
    }

    /**
     * Replaces the list with a fresh copy, so later removals no longer touch the caller's list,
     * then rebuilds the ids and redraws every row.
     */
    public void setSongs(ArrayList<Song> songs) {

        this.songs = new ArrayList<>();
        this.songs.addAll(songs);

        songIds = MusicUtils.getSongIds(this.songs);

        notifyDataSetChanged();
    }

    /**
     * Must be set before rows are bound when inPlaylist is true: -1 selects the auto-playlist
     * menu, any other value the editable menu, and removeSong removes songs from this playlist id.
     */
    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createSongViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((SongViewHolder) viewHolder, i);
    }

    /**
     * attachToRoot is false because the RecyclerView attaches row views itself.
     */
    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_musiplayer, parent, false));
    }

    /**
     * Each bind replaces the menu button's listener, so a recycled holder carries a listener for
     * its current position rather than its previous one.
     */
    public void bindViewHolder(final SongViewHolder holder, int position) {

        holder.bind(songs.get(position), position);

        // A playlist id of -1 marks an automatic playlist
        if (!inPlaylist)
            setupSongMenu(holder, position);
        else if (playlistId == -1)
            setupAutoPlaylistMenu(holder, position);
        else
            setupPlaylistMenu(holder, position);
    }

    // Section letter shown by the fast scroller
    @Override
    public String getSectionName(int position) {
        // An empty title yields an empty section, otherwise its first character, e.g. "Yesterday"
        // gives "Y"; no case folding is done, so "apple" and "Apple" land in different sections.
        return songs.get(position).getTitle().length() == 0 ? "" :
                Character.toString(songs.get(position).getTitle().charAt(0));
    }

    /**
     * Holds one row's views and the position it was last bound to; a tap anywhere on the row plays
     * the song at that stored position.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView subtitleView;
        ImageView albumArt;
        ImageView menuButton;

        /**
         * Updated on every bind and read by onClick.
         */
        int position;

        SongViewHolder(View rowView) {
            super(rowView);

            rowView.setOnClickListener(this);

            titleView = (TextView) rowView.findViewById(R.id.textTitle);
            subtitleView = (TextView) rowView.findViewById(R.id.textSubtitle);
            albumArt = (ImageView) rowView.findViewById(R.id.imgArt);
            menuButton = (ImageView) rowView.findViewById(R.id.imgMenu);

            titleView.setTypeface(TypefaceCache.loadTypeface(activity, "Roboto-Regular"));
            subtitleView.setTypeface(TypefaceCache.loadTypeface(activity, "Roboto-Regular"));
        }

        void bind(Song song, int position) {

            this.position = position;

            titleView.setText(song.getTitle());
            subtitleView.setText(song.getArtist());

            // Album art is fetched from a URI built from the album id; the placeholder shows while
            // loading, and dontAnimate turns off the fade-in.
            Glide.with((Activity) activity)
                    .load(MusicUtils.getAlbumArtUri(song.getAlbumId()))
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(R.drawable.default_artoo)
                    .into(albumArt);

        }

        @Override
        public void onClick(View v) {
            playSong(position);
        }
    }

    private void setupSongMenu(final SongViewHolder holder, final int position) {
        holder.menuButton.setOnClickListener(new SongMenuListener(holder, position));
    }

    private void setupPlaylistMenu(final SongViewHolder holder, final int position) {
        holder.menuButton.setOnClickListener(new PlaylistMenuListener(holder, position));
    }

    private void setupAutoPlaylistMenu(final SongViewHolder holder, final int position) {
        holder.menuButton.setOnClickListener(new AutoPlaylistMenuListener(holder, position));
    }

    /**
     * When the adapter's ids differ from the stored ones, the current list is saved first and
     * "list_change" is set, so the player loads the new list before playing "song_index". Example:
     * rows [5, 9, 2] while the store holds [5, 9]; tapping row 1 saves the three songs and sends
     * list_change=true, song_index=1. Arrays.equals checks length and order, so the same songs in
     * another order also count as a change.
     */
    private void playSong(int position) {

        Bundle extras = new Bundle();

        if (!Arrays.equals(songIds, InventoryStore.getInstance().getSongIds(activity))) {
            InventoryStore.getInstance().saveSongs(activity, songs);
            extras.putBoolean("list_change", true);
        }

        extras.putInt("song_index", position);

        MediaControllerCompat.getMediaController(activity)
                .sendCommand("command_song_selected", extras, null);
    }

    /**
     * Nothing changes until the user confirms; DeleteConfirmCallback does the work with the
     * position captured here.
     */
    private void confirmDeleteSong(Song song, int position) {
        PlayerDialogs.showDeleteSongDialog(
                activity,
                song,
                new DeleteConfirmCallback(position, song)
        );
    }

    /**
     * The playlist list is fetched once and handed to the callback, so the chooser's selected
     * index maps to the same entry that was displayed.
     */
    private void showPlaylistChooser(Song song) {

        ArrayList<Playlist> playlists = MediaLibrary.getInstance().listPlaylists(activity, true);

        PlayerDialogs.showPlaylistChooser(
                activity,
                playlists,
                new PlaylistChooserCallback(song, playlists)
        );
    }

    /**
     * The list and ids are updated before notifying, and notifyItemRangeChanged rebinds every row
     * from position onward so their holders pick up shifted positions. Example: removing row 2 of
     * 5 leaves 4 rows, and rows 2 and 3 are rebound with new menu listeners. Only then is the song
     * removed from playlistId in storage and the host told to refresh playlists.
     */
    private void removeSong(Song song, int position) {

        songs.remove(position);
        songIds = MusicUtils.getSongIds(songs);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());

        MusicUtils.removeFromPlaylist(activity, song.getId(), playlistId);

        sendActionToHost("action_remove_song_from_playlist");
    }

    /**
     * The song travels as a Gson JSON string under "song_object"; the session side has to decode
     * it back into a Song.
     */
    private void addToQueue(Song song) {

        String songJson = new Gson().toJson(song);

        Bundle extras = new Bundle();
        extras.putString("song_object", songJson);

        MediaControllerCompat.getMediaController(activity)
                .sendCommand("command_add_to_queue", extras, null);
    }

    /**
     * Same payload as addToQueue; only the command name differs.
     */
    private void playNext(Song song) {

        String songJson = new Gson().toJson(song);

        Bundle extras = new Bundle();
        extras.putString("song_object", songJson);

        MediaControllerCompat.getMediaController(activity)
                .sendCommand("command_play_next", extras, null);
    }

    /**
     * The host is identified by its simple class name. On MainActivityMusi the fragment tagged
     * "TabMusiFragment" is refreshed directly: all pages for a deletion, only playlists for other
     * actions. In any other activity the action name is set as a true extra on the result, so
     * whoever started that activity sees it when it finishes.
     */
    private void sendActionToHost(String action) {
        if (action.equalsIgnoreCase("action_delete_song")) {
            if (activity.getClass().getSimpleName().equalsIgnoreCase("MainActivityMusi")) {
                TabsFragment tabsFragment = (TabsFragment)
                        ((MainActivityMusi)activity)
                                .getSupportFragmentManager()
                                .findFragmentByTag("TabMusiFragment");

                tabsFragment.refreshAllPages(false);
            } else {
                if (resultIntent == null)
                    resultIntent = new Intent();

                // Because resultIntent is reused, earlier flags stay set: removing a song and then
                // deleting another returns both action_remove_song_from_playlist and
                // action_delete_song as true.
                activity.setResult(Activity.RESULT_OK, resultIntent.putExtra(action, true));
            }
        } else {

            if (activity.getClass().getSimpleName().equalsIgnoreCase("MainActivityMusi")) {
                TabsFragment tabsFragment = (TabsFragment)
                        ((MainActivityMusi)activity)
                                .getSupportFragmentManager()
                                .findFragmentByTag("TabMusiFragment");

                tabsFragment.refreshPlaylists();
            } else {
                if (resultIntent == null)
                    resultIntent = new Intent();

                ((android.support.v7.app.AppCompatActivity) activity).setResult(Activity.RESULT_OK, resultIntent.putExtra(action, true));
            }
        }
    }

    /**
     * Adds the chosen song to the playlist picked in the chooser dialog, then asks the host to
     * refresh its playlists.
     */
    class PlaylistChooserCallback implements MaterialDialog.ListCallback {

        final Song song;
        final ArrayList<Playlist> playlists;

        PlaylistChooserCallback(Song song, ArrayList<Playlist> playlists) {
            this.song = song;
            this.playlists = playlists;
        }

        @Override
        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
            MusicUtils.addToPlaylist(
                    activity,
                    song.getId(),
                    playlists.get(which).getId()
            );

            sendActionToHost("action_add_song_to_playlist");
        }
    }

    /**
     * Runs when the delete dialog's confirm button is pressed, with the row position and song
     * captured when the menu item was picked.
     */
    class DeleteConfirmCallback implements MaterialDialog.SingleButtonCallback {

        final int position;
        final Song song;

        DeleteConfirmCallback(int position, Song song) {

            this.position = position;
            this.song = song;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {

            songs.remove(position);
            songIds = MusicUtils.getSongIds(songs);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, getItemCount());

            MusicUtils.deleteSong(activity, song.getId());

            Bundle extras = new Bundle();
            extras.putLong("song_id", song.getId());

            MediaControllerCompat.getMediaController(activity)
                    .sendCommand("command_delete_song", extras, null);

            sendActionToHost("action_delete_song");
        }
    }

    // Menu Listeners
    class SongMenuListener implements View.OnClickListener {

        final SongViewHolder holder;
        final int position;

        SongMenuListener(SongViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            holder.menuButton.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));
            holder.menuButton.setAlpha(1f);

            final PopupMenu menu = new PopupMenu(activity, v);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    // Each item reads songs.get(position) when picked, so it acts on whatever song
                    // sits at the bound position at that moment.
                    switch (menuItem.getItemId()) {
                        case R.id.menu_play_next:
                            playNext(songs.get(position));
                            break;

                        case R.id.menu_add_to_playlist:
                            showPlaylistChooser(songs.get(position));
                            break;

                        case R.id.menu_add_to_queue:
                            addToQueue(songs.get(position));
                            break;

                        case R.id.menu_set_as_ringtone:
                            MusicUtils.setAsRingtone(activity, songs.get(position));
                            break;

                        case R.id.menu_delete_song:
                            confirmDeleteSong(songs.get(position), position);
                            break;
                    }

                    // false is returned for every item, including those handled above.
                    return false;
                }
            });

            menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {

                    holder.menuButton.setColorFilter(ContextCompat.getColor(activity, R.color.tintColorBlack));
                    holder.menuButton.setAlpha(0.38f);
                }
            });

            menu.inflate(R.menu.song_menu_musiplayer);
            menu.show();
        }
    }

    /**
     * Menu for rows of an editable playlist; it adds menu_remove_from_playlist, which calls
     * removeSong against playlistId.
     */
    class PlaylistMenuListener implements View.OnClickListener {

        final SongViewHolder holder;
        final int position;

        PlaylistMenuListener(SongViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            holder.menuButton.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));
            holder.menuButton.setAlpha(1f);


            final PopupMenu menu = new PopupMenu(activity, v);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    switch (menuItem.getItemId()) {
                        case R.id.menu_play_next:
                            playNext(songs.get(position));
                            break;

                        case R.id.menu_add_to_playlist:
                            showPlaylistChooser(songs.get(position));
                            break;

                        case R.id.menu_add_to_queue:
                            addToQueue(songs.get(position));
                            break;

                        case R.id.menu_set_as_ringtone:
                            MusicUtils.setAsRingtone(activity, songs.get(position));
                            break;

                        // Removes the song only from this playlist, without the confirmation
                        // dialog that deletion uses.
                        case R.id.menu_remove_from_playlist:
                            removeSong(songs.get(position), position);
                            break;

                        case R.id.menu_delete_song:
                            confirmDeleteSong(songs.get(position), position);
                            break;
                    }

                    return false;
                }
            });

            menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    holder.menuButton.setColorFilter(ContextCompat.getColor(activity, R.color.tintColorBlack));
                    holder.menuButton.setAlpha(0.38f);
                }
            });

            menu.inflate(R.menu.song_in_playlist_menu_musiplayer);
            menu.show();
        }
    }

    /**
     * Menu for rows of the playlist with id -1; it offers the same actions as the plain song menu,
     * inflated from its own menu resource, and has no remove-from-playlist case.
     */
    class AutoPlaylistMenuListener implements View.OnClickListener {

        final SongViewHolder holder;
        final int position;

        AutoPlaylistMenuListener(SongViewHolder holder, int position) {

            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            holder.menuButton.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));
            holder.menuButton.setAlpha(1f);


            final PopupMenu menu = new PopupMenu(activity, v);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    switch (menuItem.getItemId()) {
                        case R.id.menu_play_next:
                            playNext(songs.get(position));
                            break;

                        case R.id.menu_add_to_playlist:
                            showPlaylistChooser(songs.get(position));
                            break;

                        case R.id.menu_add_to_queue:
                            addToQueue(songs.get(position));
                            break;

                        case R.id.menu_set_as_ringtone:
                            MusicUtils.setAsRingtone(activity, songs.get(position));
                            break;

                        case R.id.menu_delete_song:
                            confirmDeleteSong(songs.get(position), position);
                            break;
                    }

                    return false;
                }
            });

            menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    holder.menuButton.setColorFilter(ContextCompat.getColor(activity, R.color.tintColorBlack));
                    holder.menuButton.setAlpha(0.38f);
                }
            });

            // Inflating after the listeners are set still works because the listeners only take
            // effect once show opens the popup.
            menu.inflate(R.menu.song_in_auto_playlist_menu_musiplayer);
            menu.show();
        }
    }
}
