/*
 * Downloads the songs queued in the feed playlist one at a time, in a background thread, into a
 * temporary file that is renamed once the data is complete. startNextDownload picks the first
 * queued song whose state is not ERROR and runs a DownloadTask for it on a new thread. The task
 * posts its progress and its result back through a Handler, and the result handler updates the
 * song's state and then starts the next song. Per-song DownloadState objects live in the static
 * activeDownloads array and are reported to one DownloadListener. While the service lives it holds
 * a partial wake lock and shows an ongoing progress notification, and it passes finished files to
 * the media scanner.
 */
package com.velsavia.freemusidownapp.TinyMusic.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.MainMusicActivity;
import com.velsavia.freemusidownapp.TinyMusic.download.DownloadHelper;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;
import com.velsavia.freemusidownapp.TinyMusic.model.DownloadState;
import com.velsavia.freemusidownapp.TinyMusic.model.DownloadStatus;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;
import com.velsavia.freemusidownapp.TinyMusic.remote.model.RemoteClientInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.List;
import java.util.Map;

public class SongDownloadService extends Service
{
    
    private static final String logTag = SongDownloadService.class.toString();

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    /**
     * Lets a client bound in the same process reach the service instance, so it can call
     * setListener, startNextDownload or cancelDownloads on it directly.
     */
    public class LocalBinder extends Binder
    {
        public SongDownloadService getService()
        {
            return SongDownloadService.this;
        }
    }

    /**
     * Each callback except onDownloadRemoved and onQueueEmpty receives the DownloadState object
     * held in activeDownloads, so later changes to that object are visible to the listener.
     */
    public interface DownloadListener
    {
        void onDownloadStarted(DownloadState downloadItem);

        void onDownloadProgress(DownloadState downloadItem);

        void onDownloadCanceled(DownloadState downloadItem);

        void onDownloadError(DownloadState downloadItem);

        void onDownloadRemoved(Integer songId);

        void onQueueEmpty();
    }

    /**
     * Downloads one song on its own thread. The flow is connect, stream into the incomplete file,
     * then rename it, and finish reports the outcome.
     */
    private class DownloadTask implements Runnable
    {
        /**
         * Set by cancel on the caller's thread and read by the worker after each read, so
         * cancellation takes effect only once the next read returns.
         */
        private boolean cancelled = false;
        private int bytesDownloaded = 0;
        private int tempCounter = 0;
        /**
         * Created in the constructor, so it posts to the looper of the thread that called
         * startNextDownload, where all state and listener updates then run.
         */
        private Handler handler = new Handler();
        /**
         * Percentage from 0 to 100, written by the worker and read by updateNotification.
         */
        public int progress = 0;
        public int songId;

        public DownloadTask(int songId)
        {
            this.songId = songId;
        }

        public boolean isCancelled()
        {
            return this.cancelled;
        }

        /**
         * Clears currentTask at once so startNextDownload can launch another song while this
         * thread is still leaving its read loop. The thread still calls finish later with a failed
         * result, so onDownloadError then moves the item from CANCELLED to ERROR.
         */
        public void cancel()
        {
            this.cancelled = true;
            currentTask = null;
            onDownloadCanceled(songId);
        }

        private void finish(final RemoteClientInfo info)
        {
            // Cleared on the download thread before the posted runnable runs, so startNextDownload
            // sees no running task. A cancelled task was replaced already, and leaves the new one.
            if (currentTask == this)
                currentTask = null;
            // The outcome is applied on the Handler thread, so the playlist and the listener are
            // touched from one thread only.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // RemoteClientInfo carries the result: success, or the error message.
                    if (info.isSuccess())
                    {
                        onDownloadComplete(songId);
                    }
                    else
                    {
                        onDownloadError(songId, info.getMessage());
                    }

                    // After onDestroy no new task is launched, even though this queued result is
                    // still applied.
                    if (!destroyed)
                    {
                        startNextDownload();
                    }
                }
            });
        }

        /**
         * DOWNLOADING uses only value and PROCESSING uses only message. Any other status posts a
         * runnable that does nothing.
         */
        protected void postStatus(final DownloadStatus status, final Integer value, final String message)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (status == DownloadStatus.DOWNLOADING)
                    {
                        updateProgress(songId, value);
                    }
                    else if (status == DownloadStatus.PROCESSING)
                    {
                        updateProcessing(songId, message);
                    }
                }
            });
        }

        @Override
        public void run()
        {
            RemoteClientInfo info = new RemoteClientInfo();
            
            bytesDownloaded = 0;
            progress = 0;

            postStatus(DownloadStatus.PROCESSING, 0, getString(R.string.message_download_connecting));

            // The same object that getDownloadItem keeps in activeDownloads, so state set here and
            // on the Handler thread is shared.
            Song song = playlistDatabase.getSong(songId);
            DownloadState downloadItem = getDownloadItem(songId);

            // A null result means no temporary file could be made. In that case the task fails
            // without opening a network stream.
            File file = playlistDatabase.createIncompleteFile(songId);

            if (file == null)
            {
                info.setMessage(getString(R.string.error_could_not_create_file));
            }
            else
            {
                // On success the data is a map holding the InputStream under "stream" and the
                // total byte count under "contentSize".
                RemoteClientInfo streamInfo = DownloadHelper.openDownloadStream(song);

                if (streamInfo.isSuccess())
                {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> streamInfoData = (Map<String, Object>) streamInfo.getData();

                    InputStream input = (InputStream) streamInfoData.get("stream");

                    if (input == null)
                    {
                        info.setMessage(getString(R.string.error_stream_missing));
                    }
                    else
                    {
                        OutputStream output = null;
                        int size = (Integer) streamInfoData.get("contentSize");

                        try
                        {
                            output = new FileOutputStream(file);
                            // A 50 KB buffer, so each read moves at most 51200 bytes and posts at
                            // most one progress update.
                            byte[] buffer = new byte[50 * 1024];

                            int length = 0;
                            while ((length = input.read(buffer, 0, buffer.length)) != -1)
                            {
                                // Checked after the write-free read returns, so the chunk just
                                // read is dropped when cancelled or destroyed.
                                if (cancelled || destroyed)
                                    break;

                                output.write(buffer, 0, length);
                                bytesDownloaded += length;
                                // Example: 25600 bytes read of a contentSize of 102400 gives
                                // (25600 / 102400) * 100 = 25.
                                progress = (int) (((float) bytesDownloaded / (float) size) * 100);
                                postStatus(DownloadStatus.DOWNLOADING, progress, "");
                            }

                            if (cancelled)
                            {
                                // Cancellation still ends as a failure with this message. finish
                                // passes it to onDownloadError.
                                info.setMessage(getResources().getString(R.string.message_download_canceled));
                            }
                            else
                            {
                                postStatus(DownloadStatus.PROCESSING, 0, getString(R.string.message_writing_file));
                                // The success flag is set after the rename whether or not the
                                // rename itself worked, because renameTempFile catches its own
                                // errors.
                                renameTempFile(file, songId);
                                info.setSuccess(true);
                            }
                        }
                        catch (SocketException ex)
                        {
                            // SocketException is caught before IOException, its superclass, so a
                            // dropped connection gets its own message.
                            info.setMessage("Connection interrupted");
                            Log.e(logTag, info.getMessage(), ex);
                        }
                        catch (IOException ioe)
                        {
                            info.setMessage("Error writing temp file");
                            Log.e(logTag, info.getMessage(), ioe);
                        }
                        catch (Exception e)
                        {
                            info.setMessage("Bad error writing file");
                            Log.e(logTag, info.getMessage(), e);
                        }
                        catch (Throwable t)
                        {
                            // Leaves the message unset, so onDownloadError substitutes the
                            // interrupted-download text for the null.
                            t.printStackTrace();
                        }
                        finally
                        {
                            // Both streams are closed on every path out of the try, including
                            // cancellation.
                            DownloadHelper.closeQuietly(output);
                            DownloadHelper.closeQuietly(input);
                        }
                    }
                }
                else
                {
                    info.setMessage(streamInfo.getMessage());
                }
            }

            // Reached exactly once per run, whatever branch failed, so the queue always advances
            // unless the service is destroyed.
            finish(info);
        }
    }
    
    /**
     * The task whose thread is running, or null. startNextDownload launches a new thread only when
     * this is null or cancelled.
     */
    private DownloadTask currentTask;
    private DownloadListener listener;
    private PowerManager.WakeLock wakeLock;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Static and public, so it outlives the service instance. onCreate clears it so no states
     * remain from an earlier instance.
     */
    public static SparseArray<DownloadState> activeDownloads = new SparseArray<>();
    private AppSettings settings;
    private PlaylistDatabase playlistDatabase;
    private MainApplicationMusic app;
    /**
     * Set in onDestroy. The worker loop and finish read it to stop work and stop queue
     * advancement.
     */
    private boolean destroyed = false;
    private MediaScannerConnection mediaScanner = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        app = (MainApplicationMusic) getApplication();
        playlistDatabase = ((MainApplicationMusic)getApplication()).getPlaylistDatabase();
        this.settings = new AppSettings(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Connected once here. renameTempFile scans a file only while this connection is up.
        mediaScanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient()
        {
            @Override
            public void onMediaScannerConnected()
            {

            }

            public void onScanCompleted(String path, Uri uri)
            {
                // Runs after each file scan finishes, so the playlist database reconciles against
                // the newly indexed file.
                playlistDatabase.reconcileDownloadsAsync();
            }
        });

        mediaScanner.connect();
        activeDownloads.clear();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock keeps the CPU running during downloads until onDestroy releases it.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SongDownloadService.class.getName());
        wakeLock.acquire();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        showStartNotification();
        // Shows the notification before starting, so the first progress update has a builder to
        // update.
        startNextDownload();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A start shows the notification and starts the next download, as onStart does.
        onStart(intent, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which rebuilds
        // the queue from the feed playlist.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Set before cancelling so that the worker's loop and the posted finish runnable both see
        // it and start nothing new.
        destroyed = true;
        hideNotification();

        if (currentTask != null && !currentTask.isCancelled())
        {
            currentTask.cancel();
        }

        if (mediaScanner != null && mediaScanner.isConnected())
        {
            mediaScanner.disconnect();
        }

        mediaScanner = null;

        if (wakeLock != null)
        {
            wakeLock.release();
        }
    }

    public void setListener(DownloadListener listener)
    {
        this.listener = listener;
    }

    /**
     * Does nothing while a live task runs. Otherwise it launches the next song, or tells the
     * listener the queue is empty.
     */
    public void startNextDownload()
    {
        if (currentTask == null || currentTask.isCancelled())
        {
            Integer nextSongId = findNextSongId();

            if (nextSongId != null)
            {
                onDownloadStarted(nextSongId);
                currentTask = new DownloadTask(nextSongId);
                new Thread(currentTask).start();
            }
            else
            {
                notifyQueueEmpty();
            }
        }
    }

    /**
     * Only the running song can be cancelled here. Other ids in the list are ignored and stay
     * queued in the playlist.
     */
    public void cancelDownloads(List<Integer> songIds)
    {
        if (currentTask != null)
        {
            if (songIds.contains(currentTask.songId))
            {
                currentTask.cancel();
                // Called right after cancel, so the next song starts without waiting for the
                // cancelled thread to finish.
                startNextDownload();
            }
        }
    }

    /**
     * Walks the feed playlist in cursor order and returns the first song whose state is not ERROR,
     * or null. Because getDownloadItem never returns null, each song it passes gains a state in
     * activeDownloads as a side effect.
     */
    private Integer findNextSongId()
    {
        Cursor cursor = playlistDatabase.querySongs(PlaylistDatabase.PLAYLIST_TYPE_FEED);
        DownloadState downloadItem = null;
        Integer songId = null;

        while (!cursor.isAfterLast())
        {
            songId = cursor.getInt(cursor.getColumnIndex("_id"));
            downloadItem = getDownloadItem(songId);

            if (downloadItem != null && downloadItem.getStatus() != DownloadStatus.ERROR)
            {
                break;
            }

            cursor.moveToNext();
            // Reset so that a cursor that runs out returns null rather than the last id checked.
            songId = null;
        }

        cursor.close();

        return songId;
    }

    /**
     * Never returns null. A song with no state gets a fresh DownloadState stored under its id.
     */
    private DownloadState getDownloadItem(int songId)
    {
        DownloadState downloadItem = activeDownloads.get(songId);

        if (downloadItem == null)
        {
            downloadItem = new DownloadState(songId);
            activeDownloads.put(songId, downloadItem);
        }

        return downloadItem;
    }

    private void onDownloadStarted(int songId)
    {
        DownloadState downloadItem = getDownloadItem(songId);

        if (downloadItem != null)
        {
            downloadItem.setStatus(DownloadStatus.PROCESSING);
            downloadItem.setMessage(getString(R.string.message_download_starting));
            downloadItem.setProgress(0);
            downloadItem.setBytesDownloaded(0L);

            if (listener != null)
            {
                listener.onDownloadStarted(downloadItem);
            }
        }
    }

    private void updateProgress(int songId, int progress)
    {
        DownloadState downloadItem = getDownloadItem(songId);

        if (downloadItem != null)
        {
            // Skips repeated percentages, so the listener and the notification update at most once
            // per percent rather than per 50 KB chunk.
            if (progress == downloadItem.getProgress())
                return;

            downloadItem.setStatus(DownloadStatus.DOWNLOADING);
            downloadItem.setProgress(progress);

            if (listener != null)
            {
                listener.onDownloadProgress(downloadItem);
            }

            updateNotification();
        }
    }

    private void notifyQueueEmpty()
    {
        if (listener != null)
        {
            listener.onQueueEmpty();
        }
    }

    private void onDownloadCanceled(Integer songId)
    {
        Log.d(logTag, "Download canceled, song ID: " + songId);

        DownloadState downloadItem = getDownloadItem(songId);

        if (downloadItem != null)
        {
            downloadItem.setStatus(DownloadStatus.CANCELLED);
            downloadItem.setMessage(getString(R.string.message_download_canceled));

            if (listener != null)
            {
                listener.onDownloadCanceled(downloadItem);
            }
        }
    }

    private void removeDownload(Integer songId)
    {
        activeDownloads.remove(songId);

        if (listener != null)
        {
            listener.onDownloadRemoved(songId);
        }
    }

    private void onDownloadComplete(Integer songId)
    {
        // Taking the song off the feed playlist removes it from the queue, so findNextSongId will
        // not return it again.
        playlistDatabase.removeSongFromPlaylist(PlaylistDatabase.PLAYLIST_TYPE_FEED, songId);
        removeDownload(songId);
    }

    private void updateProcessing(Integer songId, String message)
    {
        DownloadState downloadItem = getDownloadItem(songId);

        if (downloadItem != null)
        {
            downloadItem.setStatus(DownloadStatus.PROCESSING);
            downloadItem.setMessage(message);

            if (listener != null)
            {
                listener.onDownloadProgress(downloadItem);
            }
        }
    }

    /**
     * An item in ERROR is skipped by findNextSongId, so a failed song stays in the playlist but is
     * not retried by this instance.
     */
    private void onDownloadError(Integer songId, String message)
    {
        DownloadState downloadItem = getDownloadItem(songId);

        if (downloadItem != null)
        {
            downloadItem.setStatus(DownloadStatus.ERROR);
            downloadItem.setMessage(message);

            // A null message, for example from the Throwable catch in the task, is replaced by the
            // interrupted-download text.
            if (message == null)
            {
                downloadItem.setMessage(getString(R.string.message_download_interrupted));
            }
        }

        if (listener != null)
        {
            listener.onDownloadError(downloadItem);
        }

        int errorCount = 0;

        for (int i = 0; i < activeDownloads.size(); i++)
        {
            DownloadState item = activeDownloads.get(activeDownloads.keyAt(i));

            if (item.getStatus() == DownloadStatus.ERROR)
            {
                errorCount++;
            }
        }
    }

    private void showStartNotification()
    {
        // Builds the notification only once, and only when a song is queued. The findNextSongId
        // call also fills activeDownloads for the songs it passes.
        if (notificationBuilder == null && findNextSongId() != null)
        {
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.notification_downloading))
                    .setOngoing(true);

            Intent notificationIntent = new Intent(this, MainMusicActivity.class);
            // The extra carries the downloads tab's resource id, which MainMusicActivity can read
            // to open that tab.
            notificationIntent.putExtra("tab", R.string.downloads_tab);
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 1, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            notificationManager.notify(MainApplicationMusic.DOWNLOAD_NOTIFICATION_ID, notificationBuilder.build());
            updateNotification();
        }
    }

    /**
     * Rebuilds the notification from currentTask. A running task shows its file name and percent,
     * and no task shows an indeterminate bar.
     */
    private void updateNotification()
    {
        if (notificationBuilder != null)
        {
            String progressText = "";
            String text = "";

            notificationBuilder.setContentTitle(getResources().getString(R.string.notification_downloading));
            
            try
            {
                if (currentTask != null)
                {
                    int progress = currentTask.progress;
                    progressText = progress + "%";

                    Song song = playlistDatabase.getSong(currentTask.songId);

                    if (song != null)
                    {
                        text += song.getFileName();
                    }
                    
                    notificationBuilder.setProgress(100, progress, false);
                }
                else
                {
                    notificationBuilder.setProgress(100, 100, true);
                }
            }
            catch (Exception e)
            {
                Log.e(logTag, "Failed updating download notification", e);
            }

            notificationBuilder.setContentText(text);
            notificationBuilder.setSubText(progressText);

            // startForeground with the same id both refreshes the notification and keeps the
            // service in the foreground.
            startForeground(MainApplicationMusic.DOWNLOAD_NOTIFICATION_ID, notificationBuilder
                    .build());
        }
    }

    public void hideNotification()
    {
        notificationManager.cancel(MainApplicationMusic.DOWNLOAD_NOTIFICATION_ID);
        // Clearing the builder makes updateNotification a no-op and lets showStartNotification
        // build a new one later.
        notificationBuilder = null;
    }

    /**
     * Makes the finished file visible under its final name. Every ".incomplete" in the absolute
     * path is removed, so "/music/a.mp3.incomplete" becomes "/music/a.mp3".
     */
    private void renameTempFile(File file, Integer songId)
    {
        if (songId != null)
        {
            try
            {
                // Clear the .incomplete extension
                String finalFilePath = file.getAbsolutePath().replace(".incomplete", "");

                // Do the rename
                file.renameTo(new File(finalFilePath));
                // Runs after the rename, so the file just finished no longer ends with the
                // extension and survives. Leftover temp files from interrupted downloads are
                // removed.
                deleteIncompleteFiles();

                // Make sure the media scanner picks it up.
                if (mediaScanner != null && mediaScanner.isConnected())
                {
                    mediaScanner.scanFile(finalFilePath, null);
                }
            }
            catch (Exception e)
            {
                Log.e(logTag, "Error renaming temp file: " + (file != null ? file.getAbsoluteFile() : "null"), e);
            }
        }
    }

    /**
     * Deletes each file in the song directory whose name ends with ".incomplete". A failure on one
     * file is logged and the loop goes on to the rest.
     */
    private void deleteIncompleteFiles()
    {
        File songDirectory = playlistDatabase.getSongDirectory();
        String[] fileList = songDirectory.list();

        for (String filename : fileList)
        {
            try
            {
                if (filename.endsWith(".incomplete"))
                {
                    File incompleteFile = new File(songDirectory.getAbsolutePath() + "/" + filename);

                    if (!incompleteFile.delete())
                    {
                        Log.d(logTag, filename + " wasn't deleted");
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(logTag, "Error deleting incomplete file: " + filename, e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding also shows the notification, so a client that binds without starting the service
        // still sees pending downloads.
        showStartNotification();
        return this.binder;
    }
}
