/*
 * Runs music playback as a bound, sticky service that owns one MediaPlayer at a time, driven by
 * the playlist database and the application's current song. startPlayback takes audio focus and
 * starts a SongLoadTask, which queues the song, rebuilds the player and prepares it
 * asynchronously. The player's callbacks then advance the state and chain into next(). Every state
 * change goes through setState, which notifies the listener and keeps the notification and
 * remote-control client in step. Media buttons, unplugged headphones and focus changes all call
 * the same pause, resume, next, previous and stop methods.
 */
package com.velsavia.freemusidownapp.TinyMusic.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.MainMusicActivity;
import com.velsavia.freemusidownapp.TinyMusic.download.DownloadHelper;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaybackState;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;
import com.velsavia.freemusidownapp.TinyMusic.remote.helper.RemoteControlClientCompat;
import com.velsavia.freemusidownapp.TinyMusic.remote.helper.RemoteControlHelper;

import java.util.ArrayList;
import java.util.List;

public class MusicPlaybackService extends Service {

	private static final String TAG = MusicPlaybackService.class.toString();

	/**
	 * Pauses on a transient loss and resumes on regain only when playback was actually running at
	 * the loss. A permanent loss gives up the media buttons, the remote-control client and focus
	 * itself, then stops.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		// Set only when a transient loss paused active playback, so a regain never starts music
		// the user had paused.
		boolean resumeOnFocus = false;

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if (state == PlaybackState.PLAYING) {
					resumeOnFocus = true;
					pause();
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (resumeOnFocus) {
					resume();
				}
				resumeOnFocus = false;
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				resumeOnFocus = false;
				audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
				RemoteControlHelper.unregister(audioManager, remoteControlClient);
				audioManager.abandonAudioFocus(audioFocusListener);
				stopPlayback();
			} else {
				resumeOnFocus = false;
			}
		}

	};

	/**
	 * Lets in-process clients call the service's public methods directly after binding.
	 */
	public class LocalBinder extends Binder {
		public MusicPlaybackService getService() {
			return MusicPlaybackService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	protected MainApplicationMusic application;
	protected PlaybackListener listener;
	/**
	 * Last buffering progress from 0 to 100, reset to 0 by stopPlayback and by each new player.
	 */
	protected int bufferPercent = 0;
	private AudioManager audioManager;
	private RemoteControlClientCompat remoteControlClient;
	private AppSettings settings;
	/**
	 * Cached player duration and position in milliseconds, refreshed only while playing, so paused
	 * or stopped reads return the last known values.
	 */
	private int duration = 0;
	private int position = 0;
	/**
	 * Consecutive playback failures; reset to 0 whenever a player finishes preparing, and
	 * handleError stops skipping after the third in a row.
	 */
	private int errorCount = 0;
	private ComponentName mediaButtonReceiver;
	/**
	 * Created with the service instance, so posted runnables run on the thread that constructed
	 * the service rather than on the AsyncTask thread.
	 */
	private Handler handler = new Handler();
	private PlaylistDatabase playlistDatabase;
	private SongLoadTask loadTask;
	private MediaPlayer mediaPlayer;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	private NoisyReceiver noisyReceiver = new NoisyReceiver();
	private TelephonyManager telephonyManager;
	/**
	 * Public and readable directly by the media-button receiver, but changed only through setState
	 * so listeners and the notification follow each change.
	 */
	public PlaybackState state = PlaybackState.STOPPED;

	@Override
	public void onCreate() {
		super.onCreate();

		application = (MainApplicationMusic) getApplication();
		settings = new AppSettings(application);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver2.class.getName());

		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(mediaButtonReceiver);
		remoteControlClient = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
		// Starts the client at the same state value that notifyStateChanged uses for playing and
		// loading.
		remoteControlClient.setPlaybackState(3);
		remoteControlClient.setTransportControlFlags(181);
		playlistDatabase = application.getPlaylistDatabase();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The current song is loaded before the first player is built, so a media-button play can
		// resume the saved song.
		refreshQueue();
		initPlayer();
		// The static receiver reaches the running service through this field; onDestroy clears it
		// so later button presses do nothing.
		MediaButtonReceiver2.service = this;

		registerReceiver(noisyReceiver, noisyFilter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(noisyReceiver);
		MediaButtonReceiver2.service = null;
		stopPlayback();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if its process is killed while started.
		return START_STICKY;
	}

	public static class MediaButtonReceiver2 extends BroadcastReceiver {

		public static MusicPlaybackService service;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (service == null) {
				return;
			}

			String intentAction = intent.getAction();
			if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event != null) {
					int keycode = event.getKeyCode();
					int action = event.getAction();
					// Only key-down events act, so a single press is not handled twice by its
					// matching key-up.
					if (action == KeyEvent.ACTION_DOWN) {
						switch (keycode) {
						case KeyEvent.KEYCODE_MEDIA_PLAY:
							if (service.state == PlaybackState.PAUSED) {
								service.resume();
							} else {
								// A null id makes queueSong reuse the current song, so play while
								// stopped restarts that song from the beginning.
								service.startPlayback(null);
							}
							break;
						case KeyEvent.KEYCODE_MEDIA_NEXT:
							service.next();
							break;
						case KeyEvent.KEYCODE_MEDIA_PAUSE:
							service.pause();
							break;
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							if (service.state == PlaybackState.PAUSED) {
								service.resume();
							} else if (service.state == PlaybackState.PLAYING) {
								service.pause();
							} else {
								service.startPlayback(null);
							}
							break;
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							service.previous();
							break;
						case KeyEvent.KEYCODE_MEDIA_STOP:
							service.stopPlayback();
							break;
						}
					}
				}
			}
		}

	}

	private class NoisyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				// Headphones or another output being unplugged pauses only active playback, so the
				// sound does not switch to the speaker.
				if (state == PlaybackState.PLAYING) {
					pause();
				}
			}
		}

	}

	public void refreshQueue() {
		playlistDatabase.loadCurrentSong();
	}

	public void setListener(PlaybackListener newListener) {
		listener = newListener;
	}

	protected void notifyStateChanged() {
		Log.d(TAG, "State change: " + state.toString());
		// The callback is posted to the handler, and the runnable reads state when it runs, so it
		// reports the state at that moment rather than at posting time.
		if (listener != null && handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Checked again because the listener may be cleared between posting and
					// running.
					if (listener != null) {
						listener.onStateChanged(state);
					}
				}

			});
		}

		// Paused, stopped and failed states remove the notification and leave the foreground;
		// every other state, including LOADING and COMPLETE, refreshes it.
		switch (state) {
		case PAUSED:
			clearNotification();
			remoteControlClient.setPlaybackState(2);
			break;
		case STOPPED:
		case FAILED:
			clearNotification();
			remoteControlClient.setPlaybackState(1);
			break;
		default:
			remoteControlClient.setPlaybackState(3);
			updateNotification();
			break;
		}
	}

	protected void queueSong(Integer id) {
		Log.d(TAG, "Queue song: " + id);
		// A null id falls back to the current song's position, which is how a resume or repeat
		// replays the same track.
		if (id == null && application.getCurrentSong() != null) {
			id = application.getCurrentSong().getPosition();
		}
		if (id != null) {
			Integer position = playlistDatabase.getSongPosition(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT, id);
			// A song already in the default playlist is selected by its index; otherwise it is
			// appended and selected as the last entry, so with three queued songs it becomes index
			// 3.
			if (position != null) {
				settings.setCurrentSongIndex(position);
			} else {
				playlistDatabase.addSongToPlaylist(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT,
						playlistDatabase.getSong(id));
				Cursor queue = playlistDatabase.querySongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT);
				settings.setCurrentSongIndex(queue.getCount() - 1);
				queue.close();
			}

			playlistDatabase.loadCurrentSong();
		}
	}

	private void updateNotification() {
		// The builder exists only while the notification is shown; clearNotification nulls it, so
		// the next update rebuilds it and re-enters the foreground.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(getResources().getString(R.string.notification_playing));

			Intent targetIntent = new Intent(this, MainMusicActivity.class);
			targetIntent.putExtra("tab", R.string.queue_tab);
			notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, targetIntent,
					PendingIntent.FLAG_UPDATE_CURRENT));
			startForeground(MainApplicationMusic.PLAYBACK_NOTIFICATION_ID, notificationBuilder.build());
		}

		if (application.getCurrentSong() != null) {
			Song currentSong = application.getCurrentSong();
			// The stored index is zero-based, so index 2 with a selected count of 10 shows
			// "(3/10)", the same count next() uses as the end of the queue.
			long trackNumber = settings.getCurrentSongIndex() + 1;

			notificationBuilder.setContentTitle(currentSong.getFileName());
			notificationBuilder.setContentText(currentSong.getArtist());
			notificationBuilder.setSubText("(" + trackNumber + "/" + application.getSelectedIndex() + ")");

			remoteControlClient.editMetadata(true)
					.putString(2, currentSong.getArtist())
					.putString(1, currentSong.getAlbum())
					.putString(7, currentSong.getFileName())
					.apply();
		}

		notificationManager.notify(MainApplicationMusic.PLAYBACK_NOTIFICATION_ID, notificationBuilder.build());
	}

	public void clearNotification() {
		stopForeground(true);
		notificationManager.cancel(MainApplicationMusic.PLAYBACK_NOTIFICATION_ID);
		notificationBuilder = null;
	}

	/**
	 * Unlike state changes, this calls the listener directly on the caller's thread, which can be
	 * the load task's background thread via initPlayer.
	 */
	protected void setBufferPercent(int percent) {
		bufferPercent = percent;
		if (listener != null) {
			listener.onBufferPercent(percent);
		}
	}

	/**
	 * Runs on a background thread so the database work and data-source setup stay off the thread
	 * that called startPlayback; playback itself begins later in the prepared callback.
	 */
	class SongLoadTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			queueSong(params[0]);
			if (application.getCurrentSong() != null) {
				try {
					String url = DownloadHelper.getDownloadUrl(application.getCurrentSong());
					Uri downloadUri = Uri.parse(url);
					Log.d("Rowan",""+downloadUri);
					// Builds a fresh player, releasing the previous one, so a new source is never
					// set on a player that already has one.
					initPlayer();
					if (url.startsWith("content://")) {
						// Queued file, make sure we don't show progress, because
						// we won't
						// get any buffering callbacks
						handler.post(new Runnable() {
							@Override
							public void run() {
								setBufferPercent(100);
							}
						});
					}
					mediaPlayer.setDataSource(MusicPlaybackService.this, downloadUri,
							DownloadHelper.getDownloadHeaderMap(application.getCurrentSong()));
					// Returns immediately; the prepared listener starts playback and the error
					// listener reports failures, while the state shows LOADING until then.
					mediaPlayer.prepareAsync();
					setState(PlaybackState.LOADING);
				} catch (Exception e) {
					Log.e(TAG, "Error setting media player data source", e);
					handleError();
				}
			}

			return null;
		}

	}

	public void startPlayback(Integer id) {
		// The media-button receiver and remote-control client are registered only when focus is
		// granted; loading proceeds regardless.
		if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
			RemoteControlHelper.register(audioManager, remoteControlClient);
		}

		if (loadTask != null) {
			// An earlier load still running is asked to cancel so that two loads do not keep
			// competing for the player.
			loadTask.cancel(true);
		}

		loadTask = new SongLoadTask();
		loadTask.execute(id);
	}

	public void stopPlayback() {
		// State is set before the player is released, so listeners and the notification reflect
		// the stop even if releasing fails.
		setState(PlaybackState.STOPPED);
		bufferPercent = 0;
		releasePlayer();
	}

	private void releasePlayer() {
		try {
			// stop() throws on a player that is idle or in error, and that exception is swallowed.
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
		} catch (Exception e) {

		}
		// Released even when stop failed on an idle or failed player.
		if (mediaPlayer != null)
			mediaPlayer.release();
	}

	public void pause() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}

			// PAUSED is set even when nothing was playing, for example while a song is still
			// loading.
			setState(PlaybackState.PAUSED);
		} catch (Exception e) {
			Log.e(TAG, "Media player blew up pausing", e);
		}
	}

	public void resume() {
		try {
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}

			setState(PlaybackState.PLAYING);
		} catch (Exception e) {
			Log.e(TAG, "Media player blew up resuming", e);
		}
	}

	public void seek(int percent) {
		try {
			if (mediaPlayer != null) {
				// Percent maps linearly onto the cached duration: 25 percent of 200000 ms seeks to
				// 50000 ms, and the position cache is updated so a paused read shows it.
				float seekPosition = percent / 100f * getDuration();
				mediaPlayer.seekTo((int) seekPosition);
				position = (int) seekPosition;
			}
		} catch (Exception e) {
			Log.e(TAG, "Media player blew up seeking", e);
		}
	}

	public void next() {
		Log.d(TAG, "Next song");
		if (application.getSelectedIndex() > 0) {
			// repeat mode: 0 = none, 1 = whole list, 2 = current song
			if (!settings.getShuffle() && settings.getRepeatMode() == 0
					&& settings.getCurrentSongIndex() >= application.getSelectedIndex() - 1) {
				// With no shuffle and no repeat, reaching the last index (4 of a selected count of
				// 5) ends playback instead of wrapping.
				stopPlayback();
				return;
			} else if (settings.getRepeatMode() == 2) {
				startPlayback(null);
			} else {
				// The current song is pushed onto the forward stack unless it is already on top,
				// building the history that previous() walks back through in shuffle mode.
				if (application.getCurrentSong() != null
						&& (application.getForwardStack().size() <= 0 ||
								!application.getForwardStack().peek()
										.equals(application.getCurrentSong().getPosition()))) {
					application.getForwardStack().push(application.getCurrentSong().getPosition());
				}
				if (settings.getShuffle() && application.getBackStack().size() > 0) {
					// Songs stepped back over with previous() are replayed first, before any new
					// random choice.
					startPlayback(application.getBackStack().pop());
				} else if (settings.getShuffle()) {
					startPlayback(chooseRandomSong());
				} else if (settings.getCurrentSongIndex() < application.getSelectedIndex() - 1) {
					settings.setCurrentSongIndex(settings.getCurrentSongIndex() + 1);
					playlistDatabase.loadCurrentSong();
					if (application.getCurrentSong() != null) {
						startPlayback(application.getCurrentSong().getPosition());
					}
				} else if (settings.getRepeatMode() == 1) {
					settings.setCurrentSongIndex(0);
					playlistDatabase.loadCurrentSong();
					if (application.getCurrentSong() != null) {
						startPlayback(application.getCurrentSong().getPosition());
					}
				}
			}
		}
	}

	public void previous() {
		Log.d(TAG, "Previous song");
		if (settings.getShuffle()) {
			Integer prevPosition = null;
			// Positions popped from the history are skipped when the song has since left the
			// default playlist; if the stack empties without a match, nothing plays.
			while (application.getForwardStack().size() > 0) {
				prevPosition = application.getForwardStack().pop();
				if (playlistDatabase.containsSong(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT, prevPosition)) {
					break;
				}
			}

			if (prevPosition != null) {
				// The song being left goes onto the back stack unless already on top, so next() in
				// shuffle can return to it.
				if (application.getCurrentSong() != null
						&& (application.getBackStack().size() <= 0 ||
								!application.getBackStack().peek()
										.equals(application.getCurrentSong().getPosition()))) {
					application.getBackStack().push(application.getCurrentSong().getPosition());
				}
				startPlayback(prevPosition);
			}
		} else {
			if (settings.getCurrentSongIndex() > 0) {
				settings.setCurrentSongIndex(settings.getCurrentSongIndex() - 1);
				playlistDatabase.loadCurrentSong();
				if (application.getCurrentSong() != null) {
					startPlayback(application.getCurrentSong().getPosition());
				}
			}
		}
	}

	private Integer chooseRandomSong() {
		Integer newSongPosition = null;
		List<Integer> eligibleSongs = new ArrayList<Integer>();
		Cursor queue = playlistDatabase.querySongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT);
		// When the history holds as many entries as the queue has songs, the history is cleared
		// and every song becomes eligible again.
		if (application.getForwardStack().size() >= queue.getCount()) {
			application.clearStacks();
		}

		List<Integer> allSongs = new ArrayList<Integer>();
		// Builds both the songs not yet in the forward history and the full list, so a fully
		// played queue can fall back to all songs.
		for (queue.moveToFirst(); !queue.isAfterLast(); queue.moveToNext()) {
			Integer songPosition = queue.getInt(queue.getColumnIndex("_id"));
			if (!application.getForwardStack().contains(songPosition)) {
				eligibleSongs.add(songPosition);
			}

			allSongs.add(songPosition);
		}

		queue.close();

		if (eligibleSongs.size() == 0) {
			application.clearStacks();
			eligibleSongs.addAll(allSongs);
		}

		if (eligibleSongs.size() > 0) {
			// The float product can round up to the size itself, which the bounds check discards,
			// returning null; with 4 eligible songs a random value of 0.5 picks index 2.
			int chosenIndex = (int) Math.floor((float) Math.random() * eligibleSongs.size());
			if (chosenIndex < eligibleSongs.size()) {
				newSongPosition = eligibleSongs.get(chosenIndex);
			}
		}

		return newSongPosition;
	}

	private void initPlayer() {
		releasePlayer();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Holds a partial wake lock while playing so the CPU keeps decoding with the screen off.
		mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		setBufferPercent(0);

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// COMPLETE is published first, then next() picks the following song or stops
				// according to shuffle and repeat.
				setState(PlaybackState.COMPLETE);
				next();
			}

		});

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// A successful prepare clears the failure run, so only back-to-back failures count
				// toward the limit.
				errorCount = 0;
				setState(PlaybackState.PLAYING);
				try {
					mp.start();
				} catch (Exception e) {
					Log.e(TAG, "Prepared mediaplayer failed", e);
					handleError();
				}
			}

		});

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return handleError();
			}

		});

		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				setBufferPercent(percent);
			}

		});
	}

	private boolean handleError() {
		Log.e(TAG, "MediaPlayer error, moving to next track");
		errorCount++;
		setState(PlaybackState.FAILED);
		// The first two failures in a row skip to the next song; the third leaves playback in
		// FAILED instead of skipping through a queue that keeps failing.
		if (errorCount <= 2) {
			next();
		} else {
			Log.e(TAG, "Max error limit reached.  Not moving to next song");
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		return true;
	}

	public PlaybackState getState() {
		return state;
	}

	public int getPosition() {
		try {
			// The cache refreshes only while playing, so a paused, stopped or failed player
			// returns the last value, or 0 before any playback.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				position = mediaPlayer.getCurrentPosition();
			}
		} catch (Exception e) {

		}

		return position;
	}

	public int getDuration() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				duration = mediaPlayer.getDuration();
			}
		} catch (Exception e) {

		}

		return duration;
	}

	public int getBufferPercent() {
		return bufferPercent;
	}

	/**
	 * Every state transition passes through here, so the listener callback, notification and
	 * remote-control state always follow it.
	 */
	public void setState(PlaybackState newState) {
		state = newState;
		notifyStateChanged();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Receives playback state changes on the handler's thread and buffering progress on the thread
	 * that reported it.
	 */
	public interface PlaybackListener {
		void onStateChanged(PlaybackState newState);

		void onBufferPercent(int percent);
	}

}
