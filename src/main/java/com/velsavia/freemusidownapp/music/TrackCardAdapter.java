/*
 * Binds a list of Track objects to RecyclerView cards and keeps their buttons in step with
 * download and play state. Callers find rows with findById or findByVideoId and push changes
 * through the set...ById methods and setDownloadStateByVideoId. Each setter writes the Track
 * fields and calls notifyItemChanged for every matching row, and bindHolder then redraws that row
 * from the fields. inflateHolder uses one layout for the whole adapter, chosen by passive.
 * bindHolder stores the track id in each button's tag, so the shared click listeners can look the
 * track up again when tapped.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows tracks as cards in one of two layouts. Passive cards open the track's page when tapped.
 * Active cards carry audio, video, play and info buttons that report to the TrackActionListener.
 * Every click finds its track by the id stored in the view tag, not by adapter position.
 */
public class TrackCardAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, so the setters write into the same Track objects the caller holds.
     */
    private ArrayList<Track> tracks;
    /**
     * Must stay valid for the adapter's life, as every bind reads resources, display metrics and
     * decoded strings through it.
     */
    private Context context;
    private int thumbSizePx;
    private TrackActionListener actionListener;
    /**
     * Fixed for the adapter's life; inflateHolder and bindHolder both branch on it, so one adapter
     * never mixes the two layouts.
     */
    private boolean passive;
    /**
     * One instance of each listener is shared by all holders, because each click finds its track
     * from the clicked view's tag.
     */
    private final View.OnClickListener downloadListener;
    /**
     * Attached to the info button of active cards.
     */
    private final View.OnClickListener cancelListener;
    /**
     * Attached only to the card root of passive cards.
     */
    private final View.OnClickListener youtubeListener;
    /**
     * Attached to the play button of active cards.
     */
    private final View.OnClickListener playListener;
    /**
     * Attached to the video button of active cards.
     */
    private final View.OnClickListener deleteListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever makes TrackViewHolder instances.
        this.bindHolder((TrackCardAdapter.TrackViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.inflateHolder(parent, viewType);
    }

    /**
     * Active cards call trackActionListener on every button click, so it must be non-null unless
     * passive is true; passive cards never call it.
     */
    public TrackCardAdapter(ArrayList<Track> tracks, Context context, TrackActionListener trackActionListener, boolean passive) {
        this.tracks = tracks;
        this.context = context;
        // Corner radius for the rounded thumbnails, worked out once per adapter.
        this.thumbSizePx = this.dpToPx(4);
        this.actionListener = trackActionListener;
        this.passive = passive;
        this.downloadListener = new TrackCardAdapter.DownloadClickListener();
        this.cancelListener = new TrackCardAdapter.CancelClickListener();
        this.youtubeListener = new TrackCardAdapter.YoutubeClickListener();
        this.playListener = new TrackCardAdapter.PlayClickListener();
        this.deleteListener = new TrackCardAdapter.DeleteClickListener();
    }

    /**
     * Keeps the caller's list rather than a copy, so the caller's later edits show here after the
     * next notify.
     */
    public void setTracks(ArrayList<Track> tracks) {
        // Expects a non-null list, because getItemCount and bindHolder read it directly.
        this.tracks = tracks;
        this.notifyDataSetChanged();
    }

    /**
     * Appends in place to the current list, which may be a list the caller passed to setTracks.
     * Then the whole list is refreshed.
     */
    public void addTracks(ArrayList<Track> tracks) {
        // A null argument makes addAll throw NullPointerException; after clearTracks the tracks go
        // into the fresh empty list.
        this.tracks.addAll(tracks);
        this.notifyDataSetChanged();
    }

    /**
     * Swaps in a new list instead of clearing the old one, so a list handed over through setTracks
     * is left as it was.
     */
    public void clearTracks() {
        this.tracks = new ArrayList<>();
        this.notifyDataSetChanged();
    }

    /**
     * Scales by the physical horizontal dpi (xdpi) over 160, not by the density bucket. For
     * example, 4 dp at an xdpi of 480 gives round(4 * 3.0) = 12 px.
     */
    public int dpToPx(int dp) {
        return Math.round((float)dp * (this.context.getResources().getDisplayMetrics().xdpi / 160.0F));
    }

    /**
     * Returns the first track whose videoId equals the argument, or null. equals is called on each
     * track's own videoId, so a track with a null videoId throws when the loop reaches it.
     */
    public Track findByVideoId(String videoId) {
        // hasNext is checked before each next, so an empty list returns null at once; a null
        // argument never equals a non-null videoId and also gives null.
        Iterator<Track> iterator = this.tracks.iterator();

        Track track;
        do {
            if(!iterator.hasNext()) {
                return null;
            }

            track = iterator.next();
        } while(!track.videoId.equals(videoId));

        return track;
    }

    /**
     * Returns the first track with this id, or null. Clicks match by id, so a click still reaches
     * the right track after the list is reordered or refreshed.
     */
    public Track findById(int id) {
        Iterator<Track> iterator = this.tracks.iterator();

        Track track;
        do {
            if(!iterator.hasNext()) {
                return null;
            }

            // Ids are compared as ints, so a click's boxed tag is unboxed before it gets here.
            track = iterator.next();
        } while(track.id != id);

        return track;
    }

    public Track getItem(int position) {
        // No bounds check: a position outside 0 to size - 1 throws IndexOutOfBoundsException.
        return this.tracks.get(position);
    }

    /**
     * Changes every track with this id, not only the first. position advances with the iterator,
     * so it always equals the adapter index that is passed to notifyItemChanged.
     */
    public void setLabelById(int id, String label) {
        int position = 0;
        Iterator<Track> iterator = this.tracks.iterator();

        while(iterator.hasNext()) {
            Track track = iterator.next();
            if(track.id == id) {
                track.label = label;
                this.notifyItemChanged(position);
            }

            ++position;
        }

    }

    /**
     * Type 0 sets the audio fields and any other type sets the video fields. State 0 also clears
     * the cached flag. bindHolder checks the cached flag before state 0, so a cached track would
     * keep the downloaded icon without this.
     */
    public void setDownloadStateById(int id, int downloadState, int type) {
        int position = 0;
        Iterator<Track> iterator = this.tracks.iterator();

        while(iterator.hasNext()) {
            Track track = iterator.next();
            if(track.id == id) {
                if(type == 0) {
                    track.audioState = downloadState;
                    // Example: id 5, state 0, type 0 gives every track with id 5 audioState 0 and
                    // audioCached false, and the rebind then shows the download label instead of
                    // downloaded.
                    if(downloadState == 0) {
                        track.audioCached = false;
                    }
                } else {
                    track.videoState = downloadState;
                    if(downloadState == 0) {
                        track.videoCached = false;
                    }
                }

                // Notified inside the loop, so two rows sharing id 5 are both rebound.
                this.notifyItemChanged(position);
            }

            ++position;
        }

    }

    /**
     * Every row with this id is updated, but bindHolder reads playState only on active cards, so
     * passive cards look the same afterwards.
     */
    public void setPlayStateById(int id, int playState) {
        int position = 0;
        Iterator<Track> iterator = this.tracks.iterator();

        while(iterator.hasNext()) {
            Track track = iterator.next();
            if(track.id == id) {
                track.playState = playState;
                this.notifyItemChanged(position);
            }

            ++position;
        }

    }

    /**
     * The progress only appears while the matching state is 4, where it is the one argument
     * formatted into the downloading label.
     */
    public void setDownloadProgressById(int id, int downloadProgress, int type) {
        int position = 0;
        Iterator<Track> iterator = this.tracks.iterator();

        while(iterator.hasNext()) {
            Track track = iterator.next();
            // Progress is stored whatever the state, and stays unseen until the matching state
            // becomes 4.
            if(track.id == id) {
                if(type == 0) {
                    track.audioProgress = downloadProgress;
                } else {
                    track.videoProgress = downloadProgress;
                }

                // Each progress step rebinds the whole row, thumbnail request included.
                this.notifyItemChanged(position);
            }

            ++position;
        }

    }

    /**
     * Works like setDownloadStateById but matches by videoId, so it updates every track row that
     * points at the same video.
     */
    public void setDownloadStateByVideoId(String videoId, int downloadState, int type) {
        int position = 0;
        Iterator<Track> iterator = this.tracks.iterator();

        while(iterator.hasNext()) {
            Track track = iterator.next();
            // As in findByVideoId, a track whose videoId is null throws NullPointerException when
            // the loop reaches it.
            if(track.videoId.equals(videoId)) {
                if(type == 0) {
                    track.audioState = downloadState;
                    if(downloadState == 0) {
                        track.audioCached = false;
                    }
                } else {
                    track.videoState = downloadState;
                    if(downloadState == 0) {
                        track.videoCached = false;
                    }
                }

                this.notifyItemChanged(position);
            }

            ++position;
        }

    }

    /**
     * viewType is ignored. The passive flag, fixed at construction, picks one layout for every
     * holder. Listeners are attached here once per holder, and bindHolder only updates the tags.
     */
    public TrackViewHolder inflateHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // attachToRoot is false because RecyclerView adds the view itself; the parent is passed
        // only so the XML layout params apply.
        if(this.passive) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row_passivemusi, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row_activemusic, viewGroup, false);
        }

        TrackViewHolder holder = new TrackViewHolder(view);
        if(this.passive) {
            // Passive cards get only the whole-card click, and their null button fields are left
            // alone.
            holder.cardRoot.setOnClickListener(this.youtubeListener);
        } else {
            // The typeface is looked up once for each button. After the first successful load,
            // TypefaceCache returns the same instance.
            holder.audioButton.setTypeface(TypefaceCache.loadTypeface(holder.audioButton.getContext(), StringLoader.getDecodedString(this.context, R.string.fntwsm)));
            holder.videoButton.setTypeface(TypefaceCache.loadTypeface(holder.audioButton.getContext(), StringLoader.getDecodedString(this.context, R.string.fntwsm)));
            holder.playButton.setTypeface(TypefaceCache.loadTypeface(holder.audioButton.getContext(), StringLoader.getDecodedString(this.context, R.string.fntwsm)));
            holder.infoButton.setTypeface(TypefaceCache.loadTypeface(holder.audioButton.getContext(), StringLoader.getDecodedString(this.context, R.string.fntwsm)));
            // Button wiring: audio goes to download, video to delete, play to play, and info to
            // cancel.
            holder.audioButton.setOnClickListener(this.downloadListener);
            holder.videoButton.setOnClickListener(this.deleteListener);
            holder.playButton.setOnClickListener(this.playListener);
            holder.infoButton.setOnClickListener(this.cancelListener);
        }

        return holder;
    }

    /**
     * Holders are recycled, so each bind sets the text, alpha and tint again for every state it
     * handles.
     */
    public void bindHolder(TrackViewHolder holder, int position) {
        // Texts and thumbnail are set for both layouts; only the tags and button states below
        // depend on passive.
        Track track = this.tracks.get(position);
        holder.titleText.setText(track.title);
        holder.channelText.setText(track.channel);
        holder.durationText.setText(track.getDurationText(this.context));
        // Picasso rounds the thumbnail with thumbSizePx, fits it to the view and center-crops it.
        // The shared tag lets all thumbnail requests be paused, resumed or cancelled as a group.
        PicassoHolder.getInstance(this.context).load(track.thumbnailUrl).transform(new RoundedTransformation(this.thumbSizePx, 0)).fit().centerCrop().tag(StringLoader.getDecodedString(this.context, R.string.picasso_thumb_tag)).into(holder.thumbnail);
        if(this.passive) {
            // The tag must stay a boxed Integer track id, because every click listener casts it
            // back to Integer.
            holder.cardRoot.setTag(track.id);
        } else {
            // All four buttons carry the same id, so whichever one fires, its listener resolves
            // the same track.
            holder.audioButton.setTag(track.id);
            holder.videoButton.setTag(track.id);
            holder.playButton.setTag(track.id);
            holder.infoButton.setTag(track.id);
            // The info button tint is set again on every bind, so recycled holders start from
            // grey.
            holder.infoButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.grey_400)));
            // Audio states are checked in this order. States 7 or 5 show a dimmed preparing icon.
            // State 4 shows the downloading label with progress. State 3, or a cached file, shows
            // downloaded. Otherwise 0 means download, -1 means error and 2 means preparing at full
            // alpha.
            if(track.audioState != 7 && track.audioState != 5) {
                if(track.audioState == 4) {
                    // The decoded label is a format that takes audioProgress as its one argument,
                    // so it must accept an int.
                    holder.audioButton.setText(String.format(StringLoader.getDecodedString(this.context, R.string.icon_dwnldng), track.audioProgress));
                    setAlphaCompat(holder.audioButton, 1.0F);
                    // The tint darkens from blue_500 for download to blue_700 while downloading
                    // and blue_800 once downloaded.
                    holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.blue_700)));
                } else if(track.audioState != 3 && !track.audioCached) {
                    // A state that matches none of 0, -1 and 2 here, such as 1 or 6, sets nothing,
                    // so the button keeps whatever an earlier bind of this recycled holder left.
                    if(track.audioState == 0) {
                        holder.audioButton.setText(StringLoader.getDecodedString(this.context, R.string.audio_download));
                        setAlphaCompat(holder.audioButton, 1.0F);
                        holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.blue_500)));
                    } else if(track.audioState == -1) {
                        setAlphaCompat(holder.audioButton, 1.0F);
                        holder.audioButton.setText(StringLoader.getDecodedString(this.context, R.string.icon_download_error));
                        holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.red_500)));
                    } else if(track.audioState == 2) {
                        setAlphaCompat(holder.audioButton, 1.0F);
                        holder.audioButton.setText(StringLoader.getDecodedString(this.context, R.string.icon_preparing));
                        holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.red_500)));
                    }
                } else {
                    // Reached for state 3, or when audioCached is true and the state is not 7, 5
                    // or 4; for example, state 0 with audioCached true still shows downloaded.
                    holder.audioButton.setText(StringLoader.getDecodedString(this.context, R.string.icon_downloaded));
                    setAlphaCompat(holder.audioButton, 1.0F);
                    holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.blue_800)));
                }
            } else {
                holder.audioButton.setText(StringLoader.getDecodedString(this.context, R.string.icon_preparing));
                // Dimmed to 0.6 for the waiting states. Every other branch sets the alpha back to
                // 1.0, so a recycled holder does not stay dimmed.
                setAlphaCompat(holder.audioButton, 0.6F);
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.blue_500)));
            }

            // Video uses the same order of states as audio, with purple tints in place of blue.
            if(track.videoState != 7 && track.videoState != 5) {
                if(track.videoState == 4) {
                    // The video progress goes into the same label format as audio, from
                    // videoProgress.
                    holder.videoButton.setText(String.format(StringLoader.getDecodedString(this.context, R.string.icon_dwnldng), track.videoProgress));
                    setAlphaCompat(holder.videoButton, 1.0F);
                    holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.purple_700)));
                } else if(track.videoState != 3 && !track.videoCached) {
                    // As with audio, a video state outside 0, -1 and 2 here leaves the button as
                    // it was last bound.
                    if(track.videoState == 0) {
                        holder.videoButton.setText(StringLoader.getDecodedString(this.context, R.string.video_download));
                        setAlphaCompat(holder.videoButton, 1.0F);
                        holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.purple_500)));
                    } else if(track.videoState == -1) {
                        holder.videoButton.setText(StringLoader.getDecodedString(this.context, R.string.icon_download_error));
                        setAlphaCompat(holder.videoButton, 1.0F);
                        holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.red_500)));
                    } else if(track.videoState == 2) {
                        setAlphaCompat(holder.videoButton, 1.0F);
                        holder.videoButton.setText(StringLoader.getDecodedString(this.context, R.string.icon_preparing));
                        holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.red_500)));
                    }
                } else {
                    holder.videoButton.setText(StringLoader.getDecodedString(this.context, R.string.icon_downloaded));
                    setAlphaCompat(holder.videoButton, 1.0F);
                    holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.purple_800)));
                }
            } else {
                holder.videoButton.setText(StringLoader.getDecodedString(this.context, R.string.icon_preparing));
                // The video button is dimmed the same way for states 7 and 5.
                setAlphaCompat(holder.videoButton, 0.6F);
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.purple_500)));
            }

            // Play states: 3 or 1 show a dimmed preparing icon, 2 shows the stop label, and 0
            // shows the play label.
            if(track.playState != 3 && track.playState != 1) {
                if(track.playState == 2) {
                    holder.playButton.setText(StringLoader.getDecodedString(this.context, R.string.stop_string_name));
                    setAlphaCompat(holder.playButton, 1.0F);
                    holder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.green_800)));
                } else if(track.playState == 0) {
                    holder.playButton.setText(StringLoader.getDecodedString(this.context, R.string.play_string_name));
                    setAlphaCompat(holder.playButton, 1.0F);
                    holder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.green_500)));
                }
            } else {
                holder.playButton.setText(StringLoader.getDecodedString(this.context, R.string.icon_preparing));
                setAlphaCompat(holder.playButton, 0.6F);
                holder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(this.context.getResources().getColor(R.color.green_500)));
            }
        }

    }

    @Override
    public int getItemCount() {
        // Read from whichever list is current, so it is 0 right after clearTracks.
        return this.tracks.size();
    }

    // View.setAlpha is only available from API 11 on
    private static void setAlphaCompat(View v, float alpha) {
        // Below API 11 the call is skipped and views keep full alpha, so the dimmed waiting states
        // look like the others.
        if(Build.VERSION.SDK_INT >= 11) {
            v.setAlpha(alpha);
        }

    }

    /**
     * Each callback receives the Track found by the tag id. The click listeners never call it with
     * null.
     */
    public interface TrackActionListener {
        /**
         * Called by the play button in every play state; only the track is passed, with no hint of
         * play or stop.
         */
        void onPlayClick(Track track);

        /**
         * Called by the audio button whatever the audio state, so taps while downloading or
         * downloaded arrive here too.
         */
        void onAudioDownloadClick(Track track);

        /**
         * Called by the video button, through DeleteClickListener.
         */
        void onVideoDownloadClick(Track track);

        /**
         * Called by the info button, through CancelClickListener.
         */
        void onInfoClick(Track track);
    }

    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        /**
         * Public fields filled once in the constructor and reused for every bind of this holder.
         */
        public TextView titleText;
        public TextView channelText;
        public TextView durationText;
        public ImageView thumbnail;
        public RelativeLayout cardRoot;
        public AppCompatButton audioButton;
        public AppCompatButton videoButton;
        public AppCompatButton playButton;
        public AppCompatButton infoButton;

        public TrackViewHolder(View v) {
            super(v);
            // bindHolder writes title, channel, duration and thumbnail for both layouts, so those
            // views must exist in each.
            this.cardRoot = (RelativeLayout)v.findViewById(R.id.card_root_layout);
            this.titleText = (TextView)v.findViewById(R.id.textView);
            this.durationText = (TextView)v.findViewById(R.id.duration);
            this.thumbnail = (ImageView)v.findViewById(R.id.imageView);
            this.channelText = (TextView)v.findViewById(R.id.textView2);

            // The passive layout has no buttons
            try {
                this.audioButton = (AppCompatButton)v.findViewById(R.id.button_001);
                this.videoButton = (AppCompatButton)v.findViewById(R.id.button_002);
                this.playButton = (AppCompatButton)v.findViewById(R.id.button_003);
                this.infoButton = (AppCompatButton)v.findViewById(R.id.button_004);
                // In the passive layout findViewById returns null, so this call throws and the
                // catch absorbs it. The button fields are then null, which is why the adapter only
                // touches them when passive is false.
                this.infoButton.setText(StringLoader.getDecodedString(this.infoButton.getContext(), R.string.info_string_name));
            } catch (Exception ignored) {
            }

        }
    }

    private class DeleteClickListener implements View.OnClickListener {
        private DeleteClickListener() {
        }

        @Override
        public void onClick(View v) {
            // The track may have been removed since it was bound. findById then returns null and
            // the click is ignored.
            Track track = TrackCardAdapter.this.findById((Integer) v.getTag());
            if(track != null) {
                // Taps on the video button arrive here and are reported as onVideoDownloadClick.
                TrackCardAdapter.this.actionListener.onVideoDownloadClick(track);
            }

        }
    }

    private class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Unboxing the tag needs the Integer bindHolder set; an untagged view would throw
            // NullPointerException here.
            Track track = TrackCardAdapter.this.findById((Integer) v.getTag());
            if(track != null) {
                TrackCardAdapter.this.actionListener.onPlayClick(track);
            }

        }
    }

    private class YoutubeClickListener implements View.OnClickListener {
        private YoutubeClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Builds a VIEW intent from the base URL plus the videoId. If no app handles the URI,
            // startActivity throws ActivityNotFoundException.
            Track track = TrackCardAdapter.this.findById((Integer) view.getTag());
            if(track != null) {
                // A null videoId is appended as the text "null", giving a URI that ends that way.
                view.getContext().
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StringLoader.getDecodedString(TrackCardAdapter.this.context, R.string.youtube_base_url) + track.videoId)));
            }

        }
    }

    private class CancelClickListener implements View.OnClickListener {
        private CancelClickListener() {
        }

        @Override
        public void onClick(View v) {
            Track track = TrackCardAdapter.this.findById((Integer) v.getTag());
            if(track != null) {
                // Taps on the info button arrive here and are reported as onInfoClick.
                TrackCardAdapter.this.actionListener.onInfoClick(track);
            }

        }
    }

    private class DownloadClickListener implements View.OnClickListener {
        private DownloadClickListener() {
        }

        @Override
        public void onClick(View v) {
            Track track = TrackCardAdapter.this.findById((Integer) v.getTag());
            if(track != null) {
                // Taps on the audio button are reported as onAudioDownloadClick in every audio
                // state.
                TrackCardAdapter.this.actionListener.onAudioDownloadClick(track);
            }

        }
    }
}
