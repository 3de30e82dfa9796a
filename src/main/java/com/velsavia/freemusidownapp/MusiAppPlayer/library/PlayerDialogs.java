/*
 * Builds MaterialDialog prompts for songs and playlists and a sleep-timer dialog. The song and
 * playlist prompts hand the user's choice back through callbacks the caller supplies. The
 * sleep-timer dialog lets the user pick 1 to 120 minutes, schedules a broadcast to
 * SleepTimerMusiReceiver through AlarmManager, and stores the absolute fire time in
 * InventoryStore. A stored 0 means no timer. When a timer is pending, the dialog shows a live
 * countdown on its cancel button. Setting and cancelling both build a PendingIntent with the same
 * target and request code, so the cancel reaches the alarm that the set scheduled.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsavia.freemusidownapp.MusiAppPlayer.SleepTimerMusiReceiver;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Playlist;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

/**
 * Holds only static factory methods and the static listener classes that the sleep-timer dialog
 * wires together; no instance state is kept between calls.
 */
public class PlayerDialogs {

    /**
     * Dialog to ask for deletion of a song
     */
    public static void showDeleteSongDialog(final Context context, final Song song,
                                            MaterialDialog.SingleButtonCallback callback) {

        // The positive button runs the caller's callback, and the negative button just closes the
        // dialog. The song title is wrapped in quotes ahead of the warning text.
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song_title))
                .content("\"" + song.getTitle() + "\" " + context.getString(R.string.delete_song_warning))
                .positiveText(context.getString(R.string.delete_button))
                .negativeText(context.getString(R.string.cancel_button))
                .onPositive(callback)
                .show();
    }

    /**
     * Dialog to choose the playlist for adding a song
     */
    public static void showPlaylistChooser(Context context, ArrayList<Playlist> playlists,
                                           MaterialDialog.ListCallback callback) {

        // Titles are copied in list order, so the index that MaterialDialog passes to the
        // ListCallback is also the position in playlists. An empty list gives a chooser with no
        // items.
        CharSequence[] playlistArray = new CharSequence[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            playlistArray[i] = playlists.get(i).getTitle();
        }

        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.choose_playlist))
                .items(playlistArray)
                .itemsCallback(callback)
                .show();
    }

    /**
     * Dialog to delete a playlist
     */
    public static void showDeletePlaylistDialog(Context context, Playlist playlist,
                                                MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_playlist_title))
                .content("\"" + playlist.getTitle() + "\" " + context.getString(R.string.delete_playlist_warning))
                .positiveText(context.getString(R.string.delete_button))
                .negativeText(context.getString(R.string.cancel_button))
                .onPositive(callback)
                .show();
    }

    /**
     * Dialog to create a playlist
     */
    public static void showNewPlaylistDialog(Context context,
                                             MaterialDialog.InputCallback callback) {
        // inputType 1 is Android's plain text input class. The field starts empty, with the
        // playlist-name string as its hint, and the callback receives the typed text.
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.new_playlist))
                .inputType(1)
                .positiveText(context.getString(R.string.save_button))
                .negativeText(context.getString(R.string.cancel_button))
                .input(context.getString(R.string.playlist_name), "",
                        callback)
                .show();
    }

    /**
     * Dialog to rename a playlist
     */
    public static void showRenamePlaylistDialog(Context context, Playlist playlist,
                                                MaterialDialog.InputCallback callback) {
        // The input is pre-filled with an empty string rather than the current title, so the user
        // types the new name from scratch. The old title appears only in the dialog title.
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.rename_title) + " \"" + playlist.getTitle() + "\" "
                        + context.getString(R.string.to))
                .inputType(1)
                .positiveText(context.getString(R.string.save_button))
                .negativeText(context.getString(R.string.cancel_button))
                .input(context.getString(R.string.playlist_name), "",
                        callback)
                .show();
    }

    /**
     * Dialog to set the sleeptimer
     */
    public static void showSleepTimerDialog(Context context) {
        // show() returns the built dialog, so its action buttons and the views from the custom
        // layout can be looked up and wired afterwards.
        MaterialDialog d = new MaterialDialog.Builder(context)
                .title(R.string.sleep_timer)
                .customView(R.layout.dg_sleep_timer_musiplayer, true)
                .positiveText(R.string.set_timer)
                .negativeText(R.string.cancel_timer)
                .show();

        View cancel = d.getActionButton(DialogAction.NEGATIVE);
        View set = d.getActionButton(DialogAction.POSITIVE);

        TextView textSeekBar = (TextView) d.findViewById(R.id.textSleepTimer);
        SeekBar seekBar = (SeekBar) d.findViewById(R.id.seekBarTimer);

        // The bar runs 0 to 120 minutes, but TimerSeekBarListener pushes 0 back to 1, so the
        // usable range is 1 to 120.
        seekBar.setMax(120);
        seekBar.setProgress(1);
        seekBar.setOnSeekBarChangeListener(new TimerSeekBarListener(context, textSeekBar));

        // Replacing the positive button's click listener takes over its handling, which is why
        // SetTimerClick dismisses the dialog itself.
        set.setOnClickListener(new SetTimerClick(seekBar, context, d));

        // Absolute wall-clock time in milliseconds at which the alarm fires, or 0 when no timer is
        // set.
        long futureTime = InventoryStore.getInstance().getSleepTimer(context);

        // The duration is the time left, for example a stored time 90,000 ms ahead gives a
        // 90-second countdown ticking every 1000 ms. With a stored 0 the duration is negative, but
        // the counter is not started in that case.
        CountDownTimer counter = new SleepCountDownTimer(futureTime - System.currentTimeMillis(),
                1000, context, d, cancel);

        // When the stored time has already passed but was not reset to 0, CountDownTimer.start
        // finishes at once, and onFinish hides the cancel button.
        if (futureTime == 0) {
            cancel.setVisibility(View.GONE);
        } else {
            counter.start();
        }

        // Stops the ticks once the dialog closes, so onTick never relabels a dismissed dialog.
        d.setOnDismissListener(new TimerDismissListener(counter));

        // This listener replaces the negative button's default handling, so cancelling the timer
        // leaves the dialog open with the cancel button hidden.
        cancel.setOnClickListener(new CancelTimerClick(context, counter, cancel));

        // Preset buttons only move the seek bar. Nothing is scheduled until the user presses Set.
        Button b15 = (Button) d.findViewById(R.id.btn15);
        b15.setOnClickListener(new Preset15Click(seekBar));

        Button b30 = (Button) d.findViewById(R.id.btn30);
        b30.setOnClickListener(new Preset30Click(seekBar));

        Button b45 = (Button) d.findViewById(R.id.btn45);
        b45.setOnClickListener(new Preset45Click(seekBar));

        Button b60 = (Button) d.findViewById(R.id.btn60);
        b60.setOnClickListener(new Preset60Click(seekBar));

        Button b75 = (Button) d.findViewById(R.id.btn75);
        b75.setOnClickListener(new Preset75Click(seekBar));

        Button b90 = (Button) d.findViewById(R.id.btn90);
        b90.setOnClickListener(new Preset90Click(seekBar));

        Button b105 = (Button) d.findViewById(R.id.btn105);
        b105.setOnClickListener(new Preset105Click(seekBar));

        Button b120 = (Button) d.findViewById(R.id.btn120);
        b120.setOnClickListener(new Preset120Click(seekBar));
    }


    /* Seekbar Listener */
    static class TimerSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        final Context context;
        final TextView textSeekBar;

        TimerSeekBarListener(Context context, TextView textSeekBar) {
            this.context = context;
            this.textSeekBar = textSeekBar;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            // Snapping to 1 calls this method again with progress 1, which then updates the label,
            // so dragging to 0 ends with the label showing 1 plus the minutes suffix.
            if (progress < 1) {
                seekBar.setProgress(1);
            } else {
                textSeekBar.setText(Integer.toString(progress) + " "
                        + context.getString(R.string.min));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }


	/*Button Listeners*/

    static class Preset15Click implements View.OnClickListener {

        final SeekBar seekBar;

        Preset15Click(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        /**
         * Moving the bar fires TimerSeekBarListener, so the label follows the preset. The other
         * preset classes differ only in the minute value.
         */
        @Override
        public void onClick(View view) {
            seekBar.setProgress(15);
        }
    }

    static class Preset30Click implements View.OnClickListener {

        final SeekBar seekBar;

        Preset30Click(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void onClick(View view) {
            seekBar.setProgress(30);
        }
    }

    static class Preset45Click implements View.OnClickListener {

        final SeekBar seekBar;

        Preset45Click(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void onClick(View view) {
            seekBar.setProgress(45);
        }
    }

    static class Preset60Click implements View.OnClickListener {

        final SeekBar seekBar;

        Preset60Click(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void onClick(View view) {
            seekBar.setProgress(60);
        }
    }

    static class Preset75Click implements View.OnClickListener {

        final SeekBar seekBar;

        Preset75Click(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void onClick(View v) {
            seekBar.setProgress(75);
        }
    }

    static class Preset90Click implements View.OnClickListener {

        final SeekBar seekBar;

        Preset90Click(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void onClick(View v) {
            seekBar.setProgress(90);
        }
    }

    static class Preset105Click implements View.OnClickListener {

        final SeekBar seekBar;

        Preset105Click(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void onClick(View v) {
            seekBar.setProgress(105);
        }
    }

    static class Preset120Click implements View.OnClickListener {

        final SeekBar seekBar;

        Preset120Click(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void onClick(View v) {
            // 120 is the seek bar's maximum, so this preset selects the longest allowed timer.
            seekBar.setProgress(120);
        }
    }

    /**
     * Turns the selected minutes into an alarm, records its fire time, closes the dialog and shows
     * a confirmation toast.
     */
    static class SetTimerClick implements View.OnClickListener {

        final Context context;
        final SeekBar seekBar;
        final MaterialDialog dialog;

        SetTimerClick(SeekBar seekBar, Context context, MaterialDialog d) {
            this.context = context;
            this.seekBar = seekBar;
            this.dialog = d;
        }

        @Override
        public void onClick(View v) {
            // Converts minutes to milliseconds, for example 45 minutes gives 45 × 60 × 1000 =
            // 2,700,000. The product is computed in int, and the largest value, 7,200,000, fits.
            long goal = seekBar.getProgress() * 60 * 1000;

            Intent alarmIntent = new Intent(context, SleepTimerMusiReceiver.class);
            // Request code 1234 and this intent must match CancelTimerClick so both address the
            // same PendingIntent. FLAG_CANCEL_CURRENT and AlarmManager's replace-on-match mean a
            // new timer takes the place of any earlier one.
            PendingIntent pending = PendingIntent.getBroadcast(context, 1234,
                    alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager manager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

            // From KitKat, set() may be deferred by the system, so setExact is used to fire on
            // time. RTC_WAKEUP uses wall-clock time and wakes the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + goal, pending);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + goal, pending);
            }

            dialog.dismiss();

            // The stored time is computed from a fresh currentTimeMillis, so it can differ from
            // the alarm time by the few milliseconds spent above.
            InventoryStore.getInstance().setSleepTimer(context, goal + System.currentTimeMillis());

            Toast.makeText(context, context.getString(R.string.sleep_timer_set), Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Cancels the pending alarm, stops the on-screen countdown, hides the cancel button and clears
     * the stored time.
     */
    static class CancelTimerClick implements View.OnClickListener {

        final Context context;
        final CountDownTimer counter;
        final View buttonCancel;

        CancelTimerClick(Context context, CountDownTimer counter, View buttonCancel) {
            this.context = context;
            this.counter = counter;
            this.buttonCancel = buttonCancel;
        }

        @Override
        public void onClick(View v) {
            // Rebuilding the same intent with the same request code lets AlarmManager.cancel find
            // the scheduled alarm. pending.cancel() then also invalidates the PendingIntent
            // itself.
            Intent alarmIntent = new Intent(context, SleepTimerMusiReceiver.class);
            PendingIntent pending = PendingIntent.getBroadcast(context, 1234,
                    alarmIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager manager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            manager.cancel(pending);

            pending.cancel();
            counter.cancel();

            buttonCancel.setVisibility(View.GONE);

            // Writing 0 is the no-timer value that showSleepTimerDialog checks for, so the next
            // opening hides the cancel button.
            InventoryStore.getInstance().setSleepTimer(context, 0);

        }
    }

    /* Timer Classes */

    static class TimerDismissListener implements DialogInterface.OnDismissListener {

        final CountDownTimer counter;

        TimerDismissListener(CountDownTimer counter) {
            this.counter = counter;
        }

        @Override
        public void onDismiss(DialogInterface d) {
            // Only the display countdown is stopped here. The alarm in AlarmManager stays
            // scheduled after the dialog closes.
            counter.cancel();
        }

    }

    /**
     * Drives the countdown on the negative button, which is relabelled each second with the
     * remaining time formatted by MusicUtils.formatDuration. When the time runs out, the alarm has
     * fired, so the cancel button is hidden.
     */
    static class SleepCountDownTimer extends CountDownTimer {

        final Context context;
        final MaterialDialog dialog;
        final View buttonCancel;

        SleepCountDownTimer(long futureTime, long delay, Context context,
                            MaterialDialog dialog, View buttonCancel) {
            // The first argument is the remaining duration in milliseconds, not an absolute time,
            // despite its name. The second is the tick interval.
            super(futureTime, delay);
            this.context = context;
            this.dialog = dialog;
            this.buttonCancel = buttonCancel;
        }

        @Override
        public void onTick(long remaining) {
            dialog.setActionButton(DialogAction.NEGATIVE,
                    context.getString(R.string.cancel_timer) + " (" + MusicUtils.formatDuration(remaining)
                            + ")");
        }

        @Override
        public void onFinish() {
            buttonCancel.setVisibility(View.GONE);
        }
    }
}
