/*
 * Downloads a track's audio or video file over HTTP on a background thread per request and reports
 * each stage to the caller's ResultReceiver and to a status-bar notification. onStartCommand
 * either cancels a running download, by interrupting the thread stored in downloadThreads, or
 * picks a free file name with resolveFile and starts a DownloadTask. The task streams the body to
 * the file, sending progress as it goes, then registers the file with the media scanner and the
 * database. Any exception in the task goes to onDownloadFailed. That method either gives up,
 * reschedules the same intent through startService, or treats the stop as a cancel. The track's
 * state fields, retry counter and notification id are shared between these paths.
 */
package com.velsavia.freemusidownapp.music;

import static com.velsavia.freemusidownapp.music.StringLoader.getDecodedString;
import static com.velsavia.freemusidownapp.music.StringLoader.getEmptyValue;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.velsavia.freemusidownapp.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ServiceMusicDownloadCustom extends Service {
    /**
     * Limit for track.unusedNumber in onDownloadFailed: the failure that brings the incremented
     * counter to 10 takes the give-up branch instead of rescheduling.
     */
    private static int maxRetries = 10;
    /**
     * Keyed by videoId for type 0 and by videoId plus a decoded suffix for type 1, so the audio
     * and video downloads of one video can run and be cancelled separately; entries are only
     * added, in onStartCommand.
     */
    private Map<String, Thread> downloadThreads = new HashMap<>();
    /**
     * Built in onCreate around an empty Intent and used as the tap action of in-progress
     * notifications.
     */
    private PendingIntent pendingIntent;

    /**
     * Handles two kinds of start intent: one carrying the stop extra cancels a download, and one
     * carrying a Track starts one; any other intent, including a null redelivery, only returns the
     * restart mode.
     */
    @Override public int onStartCommand(final Intent intent, int flags,
                                        int startId) {
        // The stop extra holds the videoId, which cancelDownload combines with the download type
        // to find the thread.
        if (intent != null && intent.hasExtra(getDecodedString(this,R.string.intent_extra_stop))) {
            String videoId = intent.getStringExtra(getDecodedString(this,R.string.intent_extra_stop));
            int id = intent.getIntExtra(getDecodedString(this,R.string.id_string_name), 0);
            int downloadType = intent.getIntExtra(getDecodedString(this,R.string.intent_extra_type), 0);
            ResultReceiver receiver = intent.getParcelableExtra(getDecodedString(this,R.string.intent_extra_receiver));
            cancelDownload(videoId, id, downloadType, receiver);
        } else if (intent != null
                && intent.hasExtra(getDecodedString(this,R.string.intent_extra_track))) {
            final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationCompat.Builder nmb = new NotificationCompat.Builder(
                    this);
            // The Track arrives as a Serializable extra; each later result Bundle carries the same
            // object back with its updated fields.
            Track track = (Track) intent.getSerializableExtra(getDecodedString(this,R.string.intent_extra_track));
            int downloadType = intent.getIntExtra(getDecodedString(this,R.string.intent_extra_download_type),
                    0);
            int engineId = intent.getIntExtra(getDecodedString(this,R.string.intent_extra_engine_id), -1);
            ResultReceiver receiver = intent.getParcelableExtra(getDecodedString(this,R.string.intent_extra_receiver));
            // An indeterminate progress bar is shown until the task knows the content length.
            nmb.setContentTitle(track.title).setContentText(getDecodedString(this,R.string.string_resource_062))
                    .setContentIntent(pendingIntent).setProgress(100, 0, true)
                    .setSmallIcon(R.mipmap.ic_launcher);
            // video downloads use notification ids offset by 1000
            nm.notify(
                    (downloadType == 0 ? 0 : 1000) + track.id,
                    nmb.build());
            Bundle data = new Bundle();
            data.putInt(getDecodedString(this,R.string.id_string_name), track.id);
            data.putInt(getDecodedString(this,R.string.intent_extra_engine_id), engineId);
            data.putInt(getDecodedString(this,R.string.intent_extra_download_type), downloadType);
            // Result code 8366 is sent before any file or network work, so the receiver hears of
            // the request even when resolveFile fails.
            receiver.send(8366, data);
            // Stores the engine id on the track so it travels with the serialized track in later
            // bundles.
            track.unusedCounter = engineId;
            // resolveFile returns null when no download directory is available, which is reported
            // as a failure with no file to delete.
            File f = resolveFile(track, downloadType);
            if (f != null) {
                Thread downloadThread = new Thread(
                        new DownloadTask(track, f, receiver, downloadType,
                                startId, intent, this, engineId));
                // The same key is rebuilt in cancelDownload, so both places must keep the
                // videoId-plus-suffix rule in step.
                downloadThreads
                        .put(track.videoId + (downloadType == 1 ? getDecodedString(this,R.string.video_string_extra) : getEmptyValue()),
                                downloadThread);
                downloadThread.start();
            } else {
                // The IOException message is the decoded string that onDownloadFailed searches for
                // when it sets its no-space flag.
                onDownloadFailed(null, intent, (new IOException(getDecodedString(this,R.string.no_space_let_text))), track, downloadType, startId, engineId);
            }
        }
        // With START_REDELIVER_INTENT the system re-sends the last intent if the process dies
        // before stopSelf(startId) runs for it.
        return START_REDELIVER_INTENT;
    }

    /**
     * Sorts a failure into three outcomes: a cancel (InterruptedIOException), a final failure (no
     * network, retry limit reached, or no space), or a retry that resends the original intent.
     * Each outcome sets the track's audio or video state, sends one result code and updates or
     * removes the notification.
     */
    private void onDownloadFailed(File f, final Intent intent, Exception e,
                          Track track, int downloadType, int startId, int engineId) {
        if (track == null) {
            return;
        }
        // Counts this failure before the retry decision below, so the first failure gives 1 and
        // the tenth reaches maxRetries.
        track.unusedNumber++;
        // Removes a partly written file; with a null file, as from onStartCommand, nothing is
        // deleted.
        deleteFile(f);
        // The message is lowercased with Locale.ENGLISH so the check does not depend on the device
        // language.
        final boolean nospace =   e != null &&
                                (e instanceof IOException) &&
                                 e.getMessage() != null &&
                                 e.getMessage().toLowerCase(Locale.ENGLISH).contains(getDecodedString(this,R.string.no_space_let_text));
        // SocketTimeoutException extends InterruptedIOException, so a connect or read timeout
        // takes this branch as well as a cancel from cancelDownload.
        if (e != null && (e instanceof InterruptedIOException)) {
            if (downloadType == 0) {
                track.audioState = 2;
            } else {
                track.videoState = 2;
            }
            ResultReceiver receiver = intent.getParcelableExtra(getDecodedString(this,R.string.intent_extra_receiver));
            Bundle data = new Bundle();
            data.putInt(getDecodedString(this,R.string.id_string_name), track.id);
            data.putInt(getDecodedString(this,R.string.intent_extra_download_type), downloadType);
            receiver.send(8377, data);
            final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(
                    (downloadType == 0 ? 0 : 1000) + track.id);
            // stopSelf(startId) stops the service only if no later start request has arrived since
            // this one.
            stopSelf(startId);
        } else {
            final ResultReceiver receiver = intent.getParcelableExtra(getDecodedString(this,R.string.intent_extra_receiver));
            Bundle data = new Bundle();
            data.putInt(getDecodedString(this,R.string.id_string_name), track.id);
            data.putInt(getDecodedString(this,R.string.intent_extra_download_type), downloadType);
            final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationCompat.Builder nmb = new NotificationCompat.Builder(
                    this);
            // A failure is final when the device is offline, the retry counter reached maxRetries,
            // or the file system reported no space; otherwise it is retried.
            if (!isNetworkAvailable() || track.unusedNumber >= maxRetries || nospace) {
                // Resets the counter so a later manual restart gets the full number of retries
                // again.
                track.unusedNumber = 0;
                if (downloadType == 0) {
                    track.audioState = 7;
                } else {
                    track.videoState = 7;
                }
                data.putBoolean(getDecodedString(this,R.string.nospace_string), nospace);
                data.putSerializable("track", track);
                data.putInt(getDecodedString(this,R.string.intent_extra_engine_id), engineId);
                receiver.send(8333, data);
                nmb.setContentTitle(track.title)
                        .setContentText(nospace ? getDecodedString(this,R.string.string_resource_039) : getDecodedString(this,R.string.string_resource_065))
                        .setProgress(0, 0, false).setSmallIcon(R.mipmap.ic_launcher)
                        .setOngoing(false);
                // Tapping the final-failure notification restarts this service with the same
                // intent; the track id as request code keeps one pending intent per track.
                nmb.setContentIntent(PendingIntent.getService(this, track.id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                nmb.setAutoCancel(true);
                nm.notify(
                        (downloadType == 0 ? 0 : 1000) + track.id,
                        nmb.build());
                stopSelf(startId);
            } else {
                // The retry branch reuses state value 2 and result code 8322 before resending the
                // same intent.
                if (downloadType == 0) {
                    track.audioState = 2;
                } else {
                    track.videoState = 2;
                }
                receiver.send(8322, data);
                nmb.setContentTitle(track.title).setContentText(getDecodedString(this,R.string.string_resource_041))
                        .setContentIntent(PendingIntent.getService(this, 0, new Intent(), 0)).setProgress(0, 0, false)
                        .setSmallIcon(R.mipmap.ic_launcher).setOngoing(false);
                nm.notify(
                        (downloadType == 0 ? 0 : 1000) + track.id,
                        nmb.build());
                // Resending the original intent runs onStartCommand again, which picks a new file
                // name and starts a new thread.
                startService(intent);
            }
        }
    }

    private void deleteFile(File f) {
        // Files that were never created are skipped; the result of delete is ignored.
        if (f != null && f.exists()) {
            f.delete();
        }
    }

    /**
     * Returns true only if there is an active network and it reports connected; onDownloadFailed
     * uses it to decide between retrying and giving up.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds a path in the download directory from the track title and the decoded extension for
     * the type, and returns null when there is no directory. Characters matched by the regex are
     * replaced first. If the name is taken, a counter is added until a free name is found.
     */
    private File resolveFile(Track track, int downloadType) {
        File musicDir = MusicMainActivity.getDownloadDirectory(this);
        if (musicDir == null) {
            return null;
        }
        final String musicDirName = musicDir.getAbsolutePath();
        String filename = (track.title
                + (downloadType == 0 ? getDecodedString(this,R.string.mp3_extension_string) : getDecodedString(this,R.string.avi_extension_string)))
                .replaceAll(
                        "[|\\?*<\":>+\\[\\]/'\\\\]", getDecodedString(this,R.string.alt_tire_string));
        File f = new File(musicDirName + getDecodedString(this,R.string.slash_string) + filename);
        // Creates the directory chain if it is missing so the later FileOutputStream can open the
        // file.
        f.getParentFile().mkdirs();
        int c = 0;
        // Each clash drops the last four characters of the name, then adds the decoded prefix, c
        // and the suffix; c goes 1, 2, 3 until no file has that name, and the file itself is not
        // created here.
        while (f.exists()) {
            c++;
            f = new File(musicDirName
                    + getDecodedString(this,R.string.slash_string)
                    + filename.substring(0, filename.length() - 4)
                    + getDecodedString(this,R.string.parantez_ac) + c
                    + (downloadType == 0 ? getDecodedString(this,R.string.mp3_filename_part_string) : ")" + getDecodedString(this,R.string.avi_extension_string)));
        }
        return f;
    }

    /**
     * Interrupts the download thread for the videoId and type, and sends 8377 right away. When the
     * task's loop sees the interrupt it throws InterruptedIOException, and onDownloadFailed sends
     * 8377 again.
     */
    private void cancelDownload(String videoId, int id, int downloadType,
                                ResultReceiver result) {
        // With no threads recorded there is nothing to cancel, and the receiver gets no reply.
        if (downloadThreads == null || downloadThreads.isEmpty()) {
            return;
        }
        Thread t = downloadThreads.get(
                videoId + (downloadType == 1 ? getDecodedString(this,R.string.video_string_extra) : getEmptyValue()));
        if (t != null) {
            // interrupt only sets the flag; the copy loop in DownloadTask.run checks it after each
            // read.
            t.interrupt();
            Bundle data = new Bundle();
            data.putInt(getDecodedString(this,R.string.id_string_name), id);
            data.putInt(getDecodedString(this,R.string.intent_extra_download_type), downloadType);
            result.send(8377, data);
        }
    }

    /**
     * Only the start path is used; returning null means clients cannot bind.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        pendingIntent = PendingIntent.getService(this, 0, new Intent(), 0);
        super.onCreate();

    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs one download on its own thread, holding everything needed to report progress, success
     * or failure for that request; context is the service itself.
     */
    private class DownloadTask implements Runnable {
        private File f;
        private ResultReceiver receiver;
        private Track track;
        private int downloadType;
        private int startId;
        private Context context;
        private Intent intent;
        private int engineId;

        DownloadTask(
                Track track, File file,
                ResultReceiver receiver,
                int downloadType, int startId,
                Intent i, Context context,
                int engineId) {
            this.track = track;
            f = file;
            this.receiver = receiver;
            this.downloadType = downloadType;
            this.startId = startId;
            this.intent = i;
            this.context = context;
            this.engineId = engineId;
        }

        /**
         * Opens the connection, following at most one 301/302 by hand, and rejects bodies shorter
         * than 1000 bytes. It copies the stream to the file with throttled progress, then sends
         * the final result, registers the file and updates or removes the notification. Any
         * exception goes to onDownloadFailed.
         */
        public void run() {
            try {
                final NotificationManager nm = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                final NotificationCompat.Builder nmb = new NotificationCompat.Builder(
                        context);
                // The download address is the URL string held on the track.
                URL url = new URL(
                        track.unusedNullText);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setConnectTimeout(10000);//10sec timeout
                connection.setReadTimeout(20000);

                // For engine 0 redirects are not followed automatically, so the 301/302 check
                // below handles them; for other engines the connection's default redirect setting
                // applies.
                if (engineId == 0) {
                    connection.setInstanceFollowRedirects(false);
                }
                // Only one redirect hop is handled: the new connection is not checked again, and
                // without a location header the original connection is kept.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String redir = connection.getHeaderField(getDecodedString(context, R.string.string_location_name));
                    if (redir != null) {
                        connection.disconnect();
                        // The location value has one decoded substring replaced by another before
                        // it is parsed as a URL.
                        connection = (HttpURLConnection) new URL(redir.replace(getDecodedString(context, R.string.string_space_name), getDecodedString(context, R.string.string_percenttwenty_name))).openConnection();
                        connection.setConnectTimeout(10000);//10sec timeout
                        connection.setReadTimeout(20000);
                    }
                }
                connection.connect();
                // this will be useful so that you can show a typical 0-100%
                // progress bar
                long fileLength = connection.getContentLength();
                // getContentLength returns -1 when the length is unknown, so such responses fail
                // here too and the percent division below never sees a zero or negative length.
                if (fileLength < 1000) {
                    throw new Exception(getDecodedString(context,R.string.exception_length));
                }

                InputStream input = new BufferedInputStream(
                        connection.getInputStream());
                // Opening the output creates or truncates the file chosen by resolveFile.
                OutputStream output = new FileOutputStream(f);
                nmb.setContentTitle(track.title)
                        .setContentText(getDecodedString(ServiceMusicDownloadCustom.this, R.string.string_resource_042))
                        .setContentIntent(pendingIntent).setProgress(100, 0, true)
                        .setSmallIcon(R.mipmap.ic_launcher).setOngoing(true);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                int lastPercent = -1;
                int percent;
                // Both counters start at -50 so the first computed percent passes both throttle
                // checks.
                int lastPercentSent = -50;
                int lastPercentNotification = -50;
                // The read happens before the interrupt check, so one more buffer may be written
                // after a cancel. Thread.interrupted() clears the flag, so it is kept in cancelled.
                boolean cancelled = false;
                // The streams and the connection are closed also when a read or write fails.
                try {
                    while ((count = input.read(data)) != -1
                            && !(cancelled = Thread.interrupted())) {
                        total += count;
                        // For example, a 2000-byte body after the first 1024-byte read gives 1024
                        // * 100 / 2000 = 51.
                        percent = (int) ((total * 100) / fileLength);

                        if (lastPercent != percent) {
                            // Sends progress whenever the percent has risen by at least one since
                            // the last send.
                            if (lastPercentSent <= percent - 1) {
                                Bundle progressData = new Bundle();
                                progressData.putInt(getDecodedString(context,R.string.handler_progress),
                                        percent);
                                progressData.putInt(getDecodedString(ServiceMusicDownloadCustom.this,R.string.id_string_name),
                                        track.id);
                                progressData.putInt(getDecodedString(context,R.string.intent_extra_download_type),
                                        downloadType);
                                progressData.putSerializable(getDecodedString(context,R.string.intent_extra_track), track);
                                receiver.send(8344, progressData);
                                lastPercentSent = percent;
                            }
                            // The notification is refreshed only when the percent has risen by ten
                            // or more, which keeps notify calls to about a dozen per download.
                            if (lastPercentNotification <= percent - 10) {
                                nmb.setProgress(100, percent, false).setContentText(getDecodedString(ServiceMusicDownloadCustom.this,R.string.string_resource_042))
                                        .setOngoing(true);
                                nm.notify(
                                        (downloadType == 0 ? 0 : 1000) + track.id,
                                        nmb.build());
                                lastPercentNotification = percent;
                            }
                            lastPercent = percent;
                        }
                        // Progress for a buffer is reported before that buffer is written.
                        output.write(data, 0, count);
                    }
                    output.flush();
                } finally {
                    output.close();
                    input.close();
                    connection.disconnect();
                }
                // A cancel found in the loop becomes InterruptedIOException only after the streams
                // are closed, so onDownloadFailed takes its cancel branch and deletes the partial
                // file.
                if (cancelled) {
                    throw new InterruptedIOException();
                }

                // The success result reuses code 8344 with progress 100 and also carries the
                // finished file.
                Bundle resultData = new Bundle();
                resultData.putInt(getDecodedString(context,R.string.handler_progress), 100);
                resultData.putInt(getDecodedString(ServiceMusicDownloadCustom.this,R.string.id_string_name), track.id);
                resultData.putSerializable(getDecodedString(context,R.string.handler_file), f);
                resultData.putSerializable(getDecodedString(context,R.string.intent_extra_track), track);
                resultData.putInt(getDecodedString(context,R.string.intent_extra_download_type), downloadType);
                receiver.send(8344, resultData);
                final SharedPreferences sharedPref = PreferenceManager
                        .getDefaultSharedPreferences(ServiceMusicDownloadCustom.this);
                long max = 0;
                try {
                    if (f != null && f.exists() && downloadType == 0) {
                        long start = f.length();
                        final Runtime runtime = Runtime
                                .getRuntime();
                        // Free heap is maxMemory minus the part in use (totalMemory minus
                        // freeMemory).
                        max = runtime.maxMemory()
                                - (runtime.totalMemory() - runtime
                                .freeMemory());
                        // For audio files under 30 MiB, it logs when free heap is at most twice
                        // the file size plus 5 MiB; for a 10 MiB file that threshold is 25 MiB.
                        if (start < 30 * 1024 * 1024
                                && max <= start * 2 + 5 * 1024 * 1024) {
                            MusicMainActivity.logCustomData(
                                    String.format(getDecodedString(context,R.string.log_heap_free),
                                            f.length() / 1024,
                                            max / 1024));
                            MusicMainActivity.reportSilentException(null);
                        }
                    }
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
                try {
                    // Asks the media scanner to index the new file, and also starts FileScanner;
                    // failures here are printed and do not fail the download.
                    Intent scanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = FileUris.getUriForFile(context,
                            f);
                    FileUris.addReadFlag(scanIntent);
                    scanIntent.setData(uri);
                    context.sendBroadcast(scanIntent);
                    new FileScanner(getApplicationContext(), f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (f != null) {// remember
                        // Records the videoId, path, title and type in the database; an error is
                        // reported and printed but the download still counts as done.
                        DbHelper
                                .getInstance(context)
                                .insertRecord(
                                        track.videoId,
                                        f.getAbsolutePath(),
                                        track.title,
                                        downloadType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    MusicMainActivity.reportSilentException(e);
                    e.printStackTrace();
                }
                // When this setting is on, the notification stays as a tappable completion
                // message; otherwise it is removed.
                if (sharedPref
                        .getBoolean(
                                getDecodedString(ServiceMusicDownloadCustom.this,R.string.settings_clear_key),
                                false)) {
                    nmb.setContentIntent(pendingIntent);
                    nmb.setContentText(getDecodedString(ServiceMusicDownloadCustom.this,R.string.string_resource_064))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setProgress(0, 0, false).setOngoing(false);

                    // The view intent opens the file with a decoded MIME type chosen by download
                    // type; FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside
                    // one.
                    Intent openIntent = new Intent(
                            Intent.ACTION_VIEW);
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (downloadType == 0) {
                        openIntent.setDataAndType(
                                FileUris.getUriForFile(
                                        context, f),
                                        getDecodedString(context,R.string.audio_mpeg));
                    } else if (downloadType == 1) {
                        openIntent.setDataAndType(
                                FileUris.getUriForFile(
                                        context, f),
                                        getDecodedString(context,R.string.video_mpeg));
                    }
                    FileUris.addReadFlag(openIntent);
                    nmb.setContentIntent(PendingIntent.getActivity(
                            context, 0, openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
                    nmb.setAutoCancel(true);
                    nm.notify(
                            (downloadType == 0 ? 0 : 1000)
                                    + track.id,
                            nmb.build());
                } else {
                    nm.cancel(
                            (downloadType == 0 ? 0 : 1000)
                                    + track.id);
                }
                // Stops the service only if this was the latest start request; other running
                // downloads keep it alive.
                stopSelf(startId);
            } catch (Exception e) {
                e.printStackTrace();
                onDownloadFailed(f, this.intent, e, track, downloadType,
                        startId, engineId);
            }
        }

    }

}
