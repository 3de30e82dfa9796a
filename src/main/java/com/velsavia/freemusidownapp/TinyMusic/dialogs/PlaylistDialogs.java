package com.velsavia.freemusidownapp.TinyMusic.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;

public class PlaylistDialogs
{
	/**
	 * Shared by every picker, so one picker at a time is assumed; -1 means nothing chosen and is
	 * reset on each show.
	 */
	private static int selectedIndex = -1;
	
	/**
	 * Lists saved playlists for a single choice and passes the chosen id to the callback. The
	 * cursor stays open while the dialog is shown and is closed by OK, the cancel button or a
	 * back-press cancel.
	 */
	public static void showPlaylistPicker(final Context context, final PlaylistDatabase playlist, final PlaylistCallback callback)
	{
		// start without a selection
		selectedIndex = -1;
		
		// create a cursor for fetching the playlist data
		final Cursor cursor = playlist.queryPlaylists();
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		
		// create the dialog
		dialog.setTitle(R.string.add_to_playlist)
		
		// on cancel, close the playlist cursor
		.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				closeCursor(cursor);
			}
		})
		
		// display cursor data
		.setSingleChoiceItems(cursor, -1, "name", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// save the selected index for later
				selectedIndex = which;
			}
		})
		
		// ok button
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// if no playlist was selected, show a toast message
				if (selectedIndex < 0) {
					Toast.makeText(context, R.string.error_select_playlist, Toast.LENGTH_SHORT).show();
				} else {
					// find the selected playlist
					cursor.moveToPosition(selectedIndex);
					// get playlist id
					Integer playlistId = cursor.getInt(cursor.getColumnIndex("_id"));
					
					// post result id to callback
					if (callback != null) {
						callback.onPlaylistSelected(playlistId);
					}
				}
				
				// close the cursor for the playlist list
				closeCursor(cursor);
			}
		})
		
		// cancel button
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// close the cursor for the playlist list
				closeCursor(cursor);
			}
		});
		
		// show the playlist picker dialog
		dialog.create().show();
	}
	
	/**
	 * Asks for a new playlist name; a result of -1 from createPlaylist shows an error toast and
	 * the callback is not called.
	 */
	public static void showCreatePlaylistDialog(final Context context, final PlaylistDatabase playlist, final PlaylistCallback callback)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.create_playlist);
		// create name input box
		final EditText input = new EditText(context);
		alert.setView(input);
		
		// create button
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// get the name
				String value = input.getText().toString();
				// if no name, show toast message
				if (value.length() > 0) {
					// create the playlist
					Integer playlistId = playlist.createPlaylist(value);
					
					if (playlistId == -1) {
						// show toast message
						Toast.makeText(context, R.string.error_creating_playlist, Toast.LENGTH_SHORT).show();
					} else if (callback != null) {
						// pass playlist id to callback
						callback.onPlaylistSelected(playlistId);
					}
				} else {
					// show toast message
					Toast.makeText(context, R.string.create_playlist_name_empty, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		alert.setNegativeButton(R.string.cancel, null);
		
		// create the dialog
		AlertDialog dialog = alert.create();
		// show the create playlist dialog
		dialog.show();
		// disable the create button
		final Button button = dialog.getButton(AlertDialog.BUTTON1);
		button.setEnabled(false);
		
		// register text listener so button is disabled until text is entered
		input.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Enabled only while the input holds at least one character; spaces count.
				button.setEnabled(input.length() > 0);
			}
		});
	}
	
	/**
	 * Callback when a playlist is selected
	 */
	public static interface PlaylistCallback
	{
		public void onPlaylistSelected(Integer playlistId);
	}
	
	/**
	 * Closes a cursor if it is open and not null
	 * @param c the cursor to close
	 */
	private static void closeCursor(Cursor c)
	{
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}
}
