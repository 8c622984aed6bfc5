/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and track-info
 * lookups for it through two bound services and a playlist manager service. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers. onStop undoes
 * all of it, so the service fields and receivers are only live between those two calls. The
 * playlist reaches the screen in one of two ways: built inline from resource arrays, or loaded or
 * expanded by Podcast22039_PlaylistManager and handed back through its shared-playlist slot when a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives. The player buttons, the options menu and
 * the per-row context menu turn user actions into service intents, and service broadcasts refresh
 * the list. Setting a track as a ringtone, notification or alarm sound passes through a
 * write-settings check and a storage permission request, with the pending request held in two
 * fields.
 */
package com.mivorio.dev278432.app601131;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Passes itself to PlaylistAdapter as the row click and context-menu listener and to the player
 * buttons as their click listener, so every user action on the list arrives in onItemClick,
 * showContextMenu, onContextItemSelected or onClick.
 */
public class Podcast22039
extends MivorioActivity
implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so it is shared by every instance; it gates the download entries that
	 * showContextMenu adds for tracks that are not yet cached.
	 */
	private static boolean downloadMenuEnabled = true;

    /**
     * Used only by isParentReachable to decide whether the parent screen can be reached.
     */
    private static ParentChecker parentLookup = new ParentChecker();

	/**
	 * Stores the sound type (1 ringtone, 2 notification, 3 alarm) and the row in the pending
	 * fields, then asks the user to open the system write-settings screen. Tapping OK starts that
	 * screen with request code 50, which onActivityResult uses to resume the request. Tapping
	 * Cancel or dismissing the dialog resets both pending fields to -1, so a later activity result
	 * does nothing.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex)
	{
		pendingPermissionRequest = type;
		pendingPermissionItem = itemIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Targets this app's own entry on the write-settings screen.
							intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
							// Request code 50 must match the check in onActivityResult, or the
							// pending request is never resumed.
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
			}
		);
	}

	/**
	 * Both buttons share one click listener, so the listener has to switch on the button id to
	 * tell OK from Cancel.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener
	)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Before Android M the write-settings permission is granted at install time, so only newer
	 * releases need the runtime check.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		else
			return android.provider.Settings.System.canWrite(this);
	}

	/**
	 * Runs when the user comes back from the write-settings screen. If the permission is now
	 * granted and a request is still pending, the request moves on to the storage-permission step.
	 * Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Either field at -1 means the request was already cancelled through the dialog,
				// so nothing is resumed.
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
					setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of the sound flow. It needs WRITE_EXTERNAL_STORAGE. If the permission is
	 * missing, it either explains why first or requests it directly. Either way it uses the type
	 * (1, 2 or 3) as the request code and returns with the pending fields still set, so
	 * onRequestPermissionsResult can map the code back to a sound type and row. With the
	 * permission already held, it calls setAsSound at once and then clears the pending state.
	 */
	private void setSoundWithPermission(int type, int itemIndex)
	{
		pendingPermissionRequest = type;
		pendingPermissionItem = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat
				.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending type, which has the same
									// value as the type argument here.
									ActivityCompat.requestPermissions(
										Podcast22039.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest
									);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionItem = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
						}
					}
				);
				// Returning here keeps the pending fields for the permission callback; only the
				// cancel paths in the dialog reset them.
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type
				);
				return;
			}
		}
		else // already have permission
		{
			// A type outside 1 to 3 matches no case, so nothing is set, but the pending fields are
			// still cleared below.
			switch (type)
			{
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Hands the chosen track to SetRingtoneService. That needs mounted external storage, a
	 * playlist and a valid index, and the track must not be a live stream. Each unmet condition
	 * shows its own toast and returns. The service's result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int itemIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
							Toast.LENGTH_LONG
						).show();
						return;
					}

					// Devices without telephony cannot use a ringtone
					TelephonyManager telephonyManager =
						(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as having a phone. Example: on a tablet
					// reporting PHONE_TYPE_NONE, a ringtone request shows the no-telephony toast
					// and returns, while notification and alarm requests go ahead.
					boolean hasPhone =
						telephonyManager == null
							|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the track, the playlist's asset folder (so it can
					// locate the file for asset tracks) and the RingtoneManager type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Reached only when external storage is not mounted.
		Toast.makeText(
			this,
			getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
			Toast.LENGTH_LONG
		).show();
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types set by setSoundWithPermission. On a grant, the
	 * row index kept in pendingPermissionItem is used to set the sound. An empty result array,
	 * which is what an interrupted request returns, counts as a denial. Other codes go to the
	 * superclass. The pending fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

    /**
     * Stays -1 until onCreate fills it with the app-name resource id; share texts pass it to
     * AppUtils.getAppName as a fallback.
     */
    int themeIndex = -1;

	/**
	 * Builds a PendingIntent that asks AudioService to play track index in this playlist as player
	 * type 2. It also nests a second PendingIntent that makes the playlist manager load the
	 * playlist from its json file. The download-and-play action gives it to the cache service so
	 * that playback starts once the download ends.
	 */
	static PendingIntent createPlayPendingIntent(
		Context context,
		Playlist playlist,
		int index,
		String trackTitle,
		int requestCode
	)
	{
		Intent intent =
			new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra(
			"com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast22039_PlaylistManager.getActionPrefix()
		);
		if (trackTitle != null && !trackTitle.isEmpty())
		{
			intent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", trackTitle);
		}

		// Lets the audio service reload the playlist.
		Intent refreshIntent = Podcast22039_PlaylistManager.createLoadIntent(
			context, "Podcast22039_playlist.json");
		// The nested load intent gets its own code from RequestCodes.next(), separate from the
		// caller's requestCode.
		PendingIntent loadIntent = PendingIntent.getService(context,
			RequestCodes.next(), refreshIntent, 0);

		intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", loadIntent);

		// With flags 0, a PendingIntent with the same request code and an equal intent (extras are
		// not compared) is reused with its old extras. That is why callers pass a fresh
		// requestCode for each track.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the "listening to" share text for a track. When the title is non-empty, the text is
	 * the title, then any of author, album and year in parentheses, then the uri. When the title
	 * is empty, the text is the uri alone. Example: title "Ep 1", author "X", no album or year,
	 * uri u gives "Ep 1 (X) u". If both title and uri are empty, the format argument is an empty
	 * string.
	 */
	private String describeTrack(AudioItem trackItem)
	{
		String trackName = "";
		if (trackItem != null)
		{
			String songTitle = trackItem.title;
			if (songTitle != null && songTitle.length() > 0)
			{
				String author = trackItem.author;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasAuthor = (author != null && author.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAuthor || hasAlbum || hasYear)
				{
					if (hasAuthor)
					{
						songTitle += " (";
						songTitle += author;
						if (hasAlbum)
						{
							songTitle += ", ";
							songTitle += album;
						}
						if (hasYear)
						{
							// The year text is parsed as a date and shown as an abbreviated
							// formatted date, not as the raw year string.
							Date d = DateParser.parse(year);
							songTitle += ", ";
							songTitle += DateUtils.formatDateTime(
								this,
								d.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						songTitle += ")";
					}
					else if (hasAlbum)
					{
						songTitle += " (";
						songTitle += album;
						if (hasYear)
						{
							Date d = DateParser.parse(year);
							songTitle += ", ";
							songTitle += DateUtils.formatDateTime(
								this,
								d.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						songTitle += ")";
					}
					else
					{
						songTitle += " (";
						if (hasYear)
						{
							Date d = DateParser.parse(year);
							songTitle += DateUtils.formatDateTime(
								this,
								d.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						songTitle += ")";
					}
				}
				// songTitle started from a non-empty title, so this test always passes and a
				// single space separates the text from the uri.
				if (songTitle.length() > 0)
				{
					songTitle += " ";
				}
				songTitle += trackItem.uri;

				trackName = songTitle;
			}
			else if (trackItem.uri != null && trackItem.uri.length() > 0)
			{
				trackName = trackItem.uri;
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Maps a RingtoneManager type to a string resource, reusing the type parameter to hold the
	 * resource id before getString. Any other type throws IllegalArgumentException, so callers
	 * must pass only the three RingtoneManager constants.
	 */
	private String soundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				type = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(type);
	}

    /**
     * Yields "podcast_event": the lowercased category name plus a fixed suffix.
     */
    private static String getEventPrefix()
    {
        return "Podcast".toLowerCase() + "_event";
    }

	/**
	 * Creates the list adapter on the first call, passing this activity as context and as both
	 * listeners, the current playlist and the cache service, which may still be null. Later calls
	 * swap in the current playlist. The method then scrolls to the row savePlaybackState stored as
	 * "listIndex" (0 if none) and finally handles any pending autoplay request.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter =
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast22039
				);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				// The cache tracker is replaced only while a cache service is bound; onStop and
				// the cache disconnect callback clear it explicitly.
				if (audioCacheService != null) {
					adapter.setCacheTracker(audioCacheService);
				}
			}
		}

		SharedPreferences privatePrefs = getPreferences(MODE_PRIVATE);
		if (privatePrefs != null)
		{
			final int listIndex = privatePrefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// The autoplay request waits until both the playlist and the service exist. Since && binds
		// tighter than ||, it plays when the service is stopped, or when the service is paused on
		// another playlist.
		if (playlist != null && audioService != null)
		{
			// autoPlayTrack comes from the launch intent. Both autoplay flags are reset after one
			// attempt, whether or not playback started. Example: if the service is paused on this
			// same playlist, nothing plays and the request is still dropped.
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The result starts as SEQUENTIAL, so the null test fails and SEQUENTIAL is returned;
	 * refreshPlaylist, onCreate, the playlist receiver and the shuffle indicator all get
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Gives toPlaylist to the audio service while carrying over its playback position. The
	 * receiver calls this after it has already stored toPlaylist in the playlist field. If the
	 * service holds a different copy of the same playlist, the track it is playing stays selected
	 * in the new copy. If it holds an unrelated playlist, the method returns without touching the
	 * service.
	 */
	private void attachPlaylist(Playlist toPlaylist)
	{
		if (audioService != null && toPlaylist != null)
		{
			final Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null)
			{
				Playlist.prepare();

				if (!oldPlaylist.matches(playlist))
				{
					// An unrelated playlist stays with the service; toPlaylist is not attached.
					if (!oldPlaylist.isSamePlaylist(toPlaylist))
						return;

					// Keep the track the service is playing selected in the replacement
					int newIndex = oldPlaylist.getCurrentIndex();
					// Example: the service's old copy has index 4 and the item at 4 is the
					// service's current item, so index 4 is kept. If index 4 no longer holds that
					// item, the item is looked up in the new copy, first as an item and then by
					// uri.
					if (newIndex == -1
						|| !AudioItem.areSameTrack(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())
						)
					{
						AudioItem song = audioService.getCurrentItem();
						if (song != null)
						{
							newIndex = toPlaylist.indexOf(song);
							if (newIndex == -1)
								newIndex = toPlaylist.indexOfUri(song.uri);
						}
						else
						{
							newIndex = -1;
						}
					}

					// An index of -1, or one beyond the new list, leaves the new copy's current
					// index unchanged.
					if (toPlaylist.isValidIndex(newIndex))
						toPlaylist.setCurrentIndex(newIndex);
				}

				// Copies the service's player state so the rows and context menu show the live
				// state.
				toPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(toPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * True only when a cache service is bound, the name is non-empty and a file exists at the path
	 * the cache service reports. It reads the field, not CacheSyncTask's local copy, so it returns
	 * false once onStop has cleared the field.
	 */
	private boolean isCachedFile(String fileName)
	{
		return audioCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Managed-dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
	 * when the result arrives. It is saved as "GettingTrackInfo", so a rotation during the fetch
	 * restarts it.
	 */
	AudioItem trackInfoItem;
	/**
	 * Looked up lazily by setStatusText; playTrack and onStop reset it so that the next lookup
	 * finds the current view again.
	 */
	private TextView trackTitleView;

	/**
	 * Ignores every broadcast unless the service holds this screen's playlist, so playback of
	 * another playlist never changes this list.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if (!isPlaybackActive())
				return;

			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

				final RecyclerView.Adapter listAdapter =
					recyclerView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only runs while a seek bar is present. The seek position is in milliseconds and
				// defaults to 0.
				if (timeSeekBar != null)
				{
					int seekPos =
						intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					timeSeekBar.setProgress(seekPos);

					if (timeCurrentView == null)
					{
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null)
					{
						timeCurrentView.setText(TimeFormatter.formatTime(seekPos));
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action))
			{
				String errorMessage =
					intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");

				// setStatusText also stores the message in statusText, which is saved and restored
				// across recreation.
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	private int unsetIndex = -536870913;
	private int unsetPosition = -536870913;
	/**
	 * When true, the first track is played once the playlist and the service both exist. onCreate
	 * sets it to false.
	 */
	private boolean autoPlayPending;

	private int pendingPermissionRequest = -1; // There can be only one...
	private int pendingPermissionItem = -1; // ...pending permission request (at a time)

	/**
	 * Receives the playlist manager's results. On LOADED and EXPANDED it takes the shared
	 * playlist, forces repeat off and the getShuffleMode value, attaches it to the audio service
	 * and refreshes the list. LOADED also saves the result. EXPANDED and expansion errors stop the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the field is replaced, so it compares the service's playlist
				// with the previous one: true when the service has none or still holds the
				// playlist being replaced.
				final boolean updateAudioServicePlaylist =
					(audioService != null) &&
					(audioService.getPlaylist() == null ||
					(audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode replacementRepeatMode =
					Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode replacementShuffleMode = getShuffleMode();

				// This local shadows the field, which is why the field is written through
				// Podcast22039.this.
				final Playlist playlist = Podcast22039_PlaylistManager.getSharedPlaylist();
				if (playlist != null)
				{
					Podcast22039.this.playlist = playlist;
					Podcast22039.this.playlist.repeatMode = replacementRepeatMode;
					Podcast22039.this.playlist.shuffleMode = replacementShuffleMode;
					attachPlaylist(Podcast22039.this.playlist);
					refreshAdapter();
					// The expanded branch below does not save, because refreshPlaylist already
					// asked the manager to save after expanding.
					savePlaylist();
					if (updateAudioServicePlaylist)
					{
					    audioService.setPlaylist(Podcast22039.this.playlist);
						audioService.playerType = 2;
					}

					// This action can change the options menu (goto current track)
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When loading fails, the playlist is rebuilt by expansion from the resource
				// arrays; that also starts the spinner.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean updateAudioServicePlaylist =
					(audioService != null) &&
					(audioService.getPlaylist() == null ||
					(audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode replacementRepeatMode =
					Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode replacementShuffleMode = getShuffleMode();

				final Playlist playlist = Podcast22039_PlaylistManager.getSharedPlaylist();
				if (playlist != null)
				{
					Podcast22039.this.playlist = playlist;
					Podcast22039.this.playlist.repeatMode = replacementRepeatMode;
					Podcast22039.this.playlist.shuffleMode = replacementShuffleMode;
					attachPlaylist(Podcast22039.this.playlist);
					refreshAdapter();
					if (updateAudioServicePlaylist)
					{
						audioService.setPlaylist(Podcast22039.this.playlist);
						audioService.playerType = 2;
					}

					// This action can change the options menu (goto current track)
					supportInvalidateOptionsMenu();
				}

				// Runs even when the shared playlist is null, so the spinner never stays on after
				// an expansion result.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name that PlaylistStatus
					// does not define.
					final PlaylistStatus cacheStatus = PlaylistStatus.valueOf(status);
					// Only an expansion error has a visible effect (the spinner stops); load and
					// save errors return silently.
					switch (cacheStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Keeps the list's cache indicators current. Status changes redraw the list. A LOADED
	 * broadcast for either cache file starts a cache sync and a redraw. A deletion shows a toast
	 * only if the uri is in this playlist. Errors show their message.
	 */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final RecyclerView.Adapter listAdapter =
					recyclerView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if (
				"com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
				)
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if (
				"com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						int index = playlist.indexOfUri(fromUri);
						if (index != -1)
						{
							Toast.makeText(
								Podcast22039.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG
							).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");

				// Both names count because the cache service loads "audio_cache.dat" and then
				// makes "Podcast22039_cache.dat" current, in onStart and in the cache connection
				// callback.
				if (filename != null
					&& (filename.equals("audio_cache.dat")
					|| filename.equals("Podcast22039_cache.dat")
					))
				{
					startCacheSync();

					final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast22039.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shared by the adapter, the audio service and the receivers. Manager broadcasts replace it,
	 * and so does the audio connection when the service already holds the same playlist.
	 */
	private Playlist playlist;

	private CacheSource cacheSource;

	private SeekBar timeSeekBar;

	/**
	 * Registered for both SetRingtoneService results; neither result changes the screen.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible, using trackInfoShown as
	 * the phase. Example: starting from false, the first run hides the label and the second shows
	 * it.
	 */
	private Blinker timeBlinker = new Blinker(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(
						trackInfoShown ? View.VISIBLE : View.INVISIBLE);

					trackInfoShown = !trackInfoShown;
				}
			}
		}
	);

	private TextView timeCurrentView;

	/**
	 * Polls the service position and writes it to the seek bar and the time label. A position of
	 * -1 means none, so the label shows "0:00". It re-posts itself every 1000 ms only while the
	 * service is playing, so the loop ends when playback stops or when the service or seek bar is
	 * null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || timeSeekBar == null)
				return;

			int timeMs = audioService.getCurrentPosition();

			if (timeMs != -1)
			{
				timeSeekBar.setProgress(timeMs);

				if (timeCurrentView == null)
				{
					timeCurrentView = (TextView)findViewById(R.id.time_current);
				}

				if (timeCurrentView != null)
				{
					timeCurrentView.setText(TimeFormatter.formatTime(timeMs));
				}
			}
			else
			{
				timeSeekBar.setProgress(timeMs);

				if (timeCurrentView == null)
				{
					timeCurrentView = (TextView)findViewById(R.id.time_current);
				}

				if (timeCurrentView != null)
				{
					timeCurrentView.setText("0:00");
				}
			}

			if (audioService.isPlaying())
				timeSeekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Filled by onToolbarSwatchReady when the theme supplies a color.
	 */
	private int toolbarSwatchColor;

	private AudioService audioService;

	private boolean audioBound = false;

	/**
	 * binding is set when bindService is called and bound when the connection arrives. onStart
	 * binds only when both are false, so a connection still in progress is not bound twice; onStop
	 * clears both.
	 */
	private boolean audioBinding = false;

	private AudioCacheService audioCacheService;

	private boolean audioCacheBound = false;

	private boolean audioCacheBinding = false;

	/**
	 * Last status or error text, saved as "StatusText" and shown again in onCreate.
	 */
	private String statusText;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Shows "go to current track" only when the service holds this playlist and the playlist has a
	 * current index. Callers invalidate the menu after the playlist or service changes so that
	 * this check runs again.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;

			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				if (isSamePlaylist && currentIndex != -1)
					visible = true;
			}

			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Pins the share item to the action bar with its icon, or removes it. The refresh item is kept
	 * only for expandable playlists. If a refresh started before the menu existed
	 * (refreshProgressShown), its spinner is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareOption)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// Kept for startRefreshSpinner and stopRefreshSpinner; it is null whenever the refresh
			// item is absent.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

    /**
     * Cases that open another screen put the intent in i. Cases that leave handled false are
     * passed to the superclass. Handled cases without an intent just return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent i = null;
		boolean handled = true;

        switch (item.getItemId())
        {
            // Opens the episode screen at the playing track. The playlist travels through the
            // manager's shared slot rather than the intent, and CLEAR_TOP reuses an episode screen
            // already on the stack.
            case R.id.goto_current_track:
			{
				boolean showed = false;
                if (playlist != null && audioService != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (samePlaylist && currentIndex != -1)
					{
						showed = true;

						i = new Intent(this, Podcast22039_Episode.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", currentIndex);
						Podcast22039_PlaylistManager.setSharedPlaylist(playlist);
					}
				}
				if (!showed)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
                break;
			}

            case R.id.refresh:
			{
				// Remember the list position before reloading
				savePlaybackState();
				refreshPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				// Logs the refresh under the fixed category, action and screen label, once as a
				// categorized event and once as an easy event.
				Analytics.trackEventWithCategory(
					"Podcast",
					"Refresh",
					"Podcast22039"
				);

				Analytics.trackEasyEventWithCategory(
					"Podcast",
					"Refresh", null);

				break;
			}

			// Share text, in order of preference: the service's now-playing text (unless it is the
			// no-track placeholder) followed by the current item's uri; then the playlist's
			// current item described by describeTrack; then the app name. Example: now playing "Ep
			// 3" with uri u gives the listening-to text for "Ep 3", a space, then u.
			case R.id.share:
			{
				String songTitle = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						songTitle = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null)
					{
						if (songTitle.length() > 0)
							songTitle += " ";
						songTitle += currentTrack.uri;
					}
				}
				else if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						songTitle = describeTrack(playlist.getCurrentItem());
					}
				}

				if (songTitle.length() == 0)
				{
					songTitle =
						getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
				}

				i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, songTitle);
				break;
			}

			case R.id.preferences:
			{
				i = new Intent(this, PodcastPreferences.class);
				break;
			}

            case R.id.stop:
			{
				if (audioService != null)
				{
					startService(
						new Intent(
							audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

            // Shuffle items keep handled false, so the superclass handles them.
            case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

            case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

            // Repeat items take effect only with a playlist; a null message means no toast.
            // Without a playlist the item goes to the superclass.
            case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

            default:
			{
				handled = false;
				break;
			}
        }
		if (!handled)
			return super.onOptionsItemSelected(item);
        else if (i == null)
            return true;

		startActivity(i);

		return true;
    }

	/**
	 * Context-menu group ids. Each row's menu item uses the group as the action and the item id as
	 * the row position, and onContextItemSelected decodes both.
	 */
	private static final int
		MENU_GROUP_COPY_TO_RINGTONE = 1,
		MENU_GROUP_COPY_TO_NOTIFICATION = 2,
		MENU_GROUP_COPY_TO_ALARM = 3,
		MENU_GROUP_SHARE = 4,
		MENU_GROUP_INFO = 6,
		MENU_GROUP_DOWNLOAD = 11,
		MENU_GROUP_DOWNLOAD_ONLY = 12,
		MENU_GROUP_CANCEL_DOWNLOAD = 13,
		MENU_GROUP_STREAM = 14,
		MENU_GROUP_PLAY = 15,
		MENU_GROUP_PAUSE = 16,
		MENU_GROUP_STOP = 17,
		MENU_GROUP_REWIND = 18,
		MENU_GROUP_DELETE = 19;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh is running but the menu item did not exist yet; onCreateOptionsMenu then
	 * starts the spinner. Saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshProgressShown;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Builds the long-press menu for one row. Rows that still need downloading (downloadable, not
	 * a live stream, not cached) get download, cancel and stream entries that depend on their
	 * cache state. Other rows get play, delete and player controls. Pause, stop and the live
	 * rewind appear only when the row is the service's current track. An invalid position or a
	 * missing playlist gives an empty menu.
	 */
	@Override
	public void showContextMenu(ContextMenu menu, final int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null)
		{
			// Example: a downloadable, non-live, uncached track in state NONE gets "download and
			// play", "download" and "stream", plus "rewind" if progress was saved.
			boolean needFileInCache =
				(item != null &&
					item.isDownloadable() &&
					(
						!item.isLiveStream() &&
						!audioCacheService.isCached(item.uri)
					));

			if (needFileInCache)
			{
				if (downloadMenuEnabled)
				{
					if (audioCacheService != null)
					{
						// Download options only when the file is not queued, downloading, downloaded or playing
						CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
						if (state != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING)
						{
							// While the track is streaming, only "download" is offered, not
							// "download and play".
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(
									MENU_GROUP_DOWNLOAD, position, 0,
									R.string.audio_context_menu_download_and_play);
							}
							menu.add(
								MENU_GROUP_DOWNLOAD_ONLY, position, 0,
								R.string.audio_context_menu_download);
						}
					}
				}

				// Cancel is offered whenever a download is running, even when downloadMenuEnabled
				// is false.
				if (audioCacheService != null
					&& audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING
					)
				{
					menu.add(
						MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
						R.string.audio_context_menu_cancel_download);
				}

				if (audioCacheService != null)
				{
					CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
					if (state != CacheItem.CacheState.STREAMING
						&& state != CacheItem.CacheState.DOWNLOADING
						&& state != CacheItem.CacheState.DOWNLOADED
						&& state != CacheItem.CacheState.PLAYING)
					{
						menu.add(
							MENU_GROUP_STREAM, position, 0,
							R.string.audio_context_menu_stream);
					}
				}

				// True when this row is the current track of the playlist the service holds.
				boolean canControl =
					(audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)
					);

				if (canControl && audioService.isPlaying())
				{
					menu.add(
						MENU_GROUP_PAUSE, position, 0,
						R.string.audio_context_menu_pause);
				}

				if (canControl &&
					(audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(
						MENU_GROUP_STOP, position, 0,
						R.string.audio_context_menu_stop);

					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(
							MENU_GROUP_REWIND, position, 0,
							R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// For a row that is not playing, rewind appears only when the cache service
					// has stored a playback position above 0 for the uri; the rewind action resets
					// it to 0.
					if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(
							MENU_GROUP_REWIND, position, 0,
							R.string.audio_context_menu_rewind);
					}
				}
			}
			else
			{
				boolean canControl =
					(audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)
					);

				// Reads the state attachPlaylist copied into the playlist rather than asking the
				// service.
				AudioService.PlayerState playerState = playlist.playerState;
				// Example: the current row is Paused, so Play and Stop are added, plus Rewind when
				// the position is above 0; a row that is not current gets Play only.
				if (!canControl ||
					playerState != AudioService.PlayerState.Playing)
				{
					menu.add(
						MENU_GROUP_PLAY, position, 0,
						R.string.audio_context_menu_play);
				}

				if (canControl)
				{
					if (playerState == AudioService.PlayerState.Playing
						|| playerState == AudioService.PlayerState.Preparing
						)
					{
						menu.add(
							MENU_GROUP_PAUSE, position, 0,
							R.string.audio_context_menu_pause);
					}

					if (playerState != AudioService.PlayerState.Stopped)
					{
					menu.add(
						MENU_GROUP_STOP, position, 0,
						R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(
							MENU_GROUP_REWIND, position, 0,
							R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(
							MENU_GROUP_REWIND, position, 0,
							R.string.audio_context_menu_rewind);
					}
				}

				// Delete is offered only for a track whose file is in the cache.
				if (item != null && audioCacheService.isCached(item.uri))
				{
					menu.add(
						MENU_GROUP_DELETE, position, 0,
						R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is appended to every valid row while the share menu is enabled.
		if (shareMenuEnabled)
		{
			menu.add(
				MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Puts a builder-made playlist, with no tracks added, into the manager's shared slot. It then
	 * asks the manager to EXPAND the tracks from four parallel resource arrays (files, titles,
	 * descriptions, types) and to save the result to the json file. The outcome arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
	 */
	private void refreshPlaylist()
	{
        final Intent i = new Intent("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),Podcast22039_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same cache key, source, modes and owner class as the inline build in onCreate.
		builder.cacheKey = "Podcast22039/podcast_playlist_601131_278432_22039";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22039_Episode";
		Podcast22039_PlaylistManager.setSharedPlaylist(
			builder.build()
		);

		i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID",

			R.array.Podcast22039_track_files);

		i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID",

			R.array.Podcast22039_track_titles);

		i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID",

			R.array.Podcast22039_track_descriptions);

		i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID",

			R.array.Podcast22039_track_types);

		i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
			"Podcast22039_playlist.json");

		// Save after reading
		i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		startRefreshSpinner();
	}

	/**
	 * Final step of a track-info fetch. The task and item are cleared first, so a state save after
	 * this point no longer restarts the fetch. The dialog work is posted to the handler, which
	 * belongs to the thread that created the activity. The analytics label shows whether the uri
	 * is the page last marked as giving no metadata.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					setTrackInfo(item, metadata);

					// Each new info dialog starts at the top; only a restored dialog uses the
					// saved scroll.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					Analytics.trackEasyEventWithCategory(
						"Podcast",
						"Show Track Info",
						isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Fills the fields that onPrepareDialog shows. When stream metadata is present, the song title
	 * is appended after a blank line and the Shoutcast block lists status, current and unique
	 * listeners, peak, maximum and bitrate, one per line. Otherwise only the item title is used.
	 * Artist, album and year are always emptied, which hides those sections.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");

			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + newline + newline + metadata.getSongTitle()
				: item.title;

			shoutcast =
				getString(metadata.streamStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track to play automatically, from the "AutoPlayTrack" launch extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast22039_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int themeColor, int normalColor)
	{
		// -1 means no theme color, so the last stored color is kept.
		if (themeColor != -1)
		{
			toolbarSwatchColor = themeColor;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentLookup.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(
			this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Takes no action on the leave hint and does not call the superclass.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Managed dialogs are created once per activity instance and filled in onPrepareDialog each
	 * time they are shown. OK and cancel on the info dialog both clear showingTrackInfo.
	 * Cancelling the progress dialog cancels the running fetch and removes the dialog, so the next
	 * show creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
				// position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Clear showingTrackInfo to avoid restoring the dialog if cancelled by tapping outside
								// dialog area or key back.
								showingTrackInfo = false;
							}
						}
					)
					.create();
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));

				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Does nothing when no fetch is running.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});

				return progressDialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	private View trackInfoView;

	String trackInfoTitle;

	String trackInfoShoutcast;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoDescription;

	boolean showingTrackInfo;

	private boolean showShareOption = true;

	private boolean shareMenuEnabled = true;

	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	int trackInfoScrollY;

	/**
	 * For the info dialog, it shows each of the five sections with its heading and line only when
	 * the section's text is non-empty, and hides it otherwise. For the progress dialog, it starts
	 * the fetch: live streams go through ShoutcastInfoTask, asset files through
	 * AssetTrackInfoTask, other uris through UrlTrackInfoTask. Every path ends in showTrackInfo or
	 * in a posted dialog change.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			TextView textView;

			// A dialog shown while showingTrackInfo is false keeps its earlier content.
			if (showingTrackInfo && trackInfoView != null)
			{
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String trackInfo =
						trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
					textView.setText(trackInfo);
				}

				View layout;

				final TextView finalTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				layout = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = finalTextView;
				if (
					trackInfoArtist != null && trackInfoArtist.length() > 0
					)
				{
					if (layout != null)
						layout.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (layout != null)
						layout.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				layout = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (
					trackInfoAlbum != null && trackInfoAlbum.length() > 0
					)
				{
					if (layout != null)
						layout.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (layout != null)
						layout.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				layout = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (
					trackInfoYear != null && trackInfoYear.length() > 0
					)
				{
					if (layout != null)
						layout.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (layout != null)
						layout.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				layout =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (
					trackInfoShoutcast != null && trackInfoShoutcast.length() > 0
					)
				{
					if (layout != null)
						layout.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (layout != null)
						layout.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				layout = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (
					trackInfoDescription != null && trackInfoDescription.length() > 0
					)
				{
					if (layout != null)
						layout.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so that the saved scroll is applied after the new description
							// text has been laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (layout != null)
						layout.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// A null item only removes the progress dialog and logs an error event.
			final AudioItem item = trackInfoItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream page that returned no metadata earlier is not queried again; the
					// dialog opens straight away with empty metadata.
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;

						ShoutcastInfoTask programTask = new ShoutcastInfoTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamMetadata metadata)
							{
								// Remember pages that gave no metadata
								if (metadata == null || metadata == StreamMetadata.empty())
								{
									lastBadTrackInfoHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = programTask;
						programTask.execute(new String[] { item.uri });

						return;
					}

					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				trackInfoItem = item;

				// Non-stream tracks show only the item's own title and description; the file
				// metadata passed to this callback is not shown.
				MetadataCallback listener = new MetadataCallback()
				{
					@Override
					public void onMetadata(TrackMetadata metadata)
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				};

				if (item.isAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					trackInfoTask = assetTask;

					try
					{
						String fileName = item.uri;

						// Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null
						// or empty folder leaves the bare uri.
						String folderName = (playlist != null) ? playlist.assetFolder : null;

						if (folderName != null && !"".equals(folderName))
						{
							fileName = folderName + "/" + fileName;
						}

						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();

						trackInfoTask = null;

						trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									setTrackInfo(item, null);
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				UrlTrackInfoTask streamTask = new UrlTrackInfoTask(listener);
				trackInfoTask = streamTask;
				streamTask.execute(new String[] { item.uri });
				return;
			}

			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}

			Analytics.trackEasyEventWithCategory(
				"Podcast",
				"Show Track Info", "Error (AudioItem null)");
		}
	}

	private boolean trackInfoShown = false;
	/**
	 * Created with the activity, so posted dialog work runs on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * The running info fetch; cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * volatile, so a write on one thread is seen by reads on another; saved as "LastBad7Html".
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * False for a null url or for the page last marked as giving no metadata.
	 */
	private boolean isNewHtml(String url)
	{
		final boolean result =
			url != null &&
				!url.equals(lastBadTrackInfoHtml);
		return result;
	}

	/**
	 * Handles the player buttons. Play gives this playlist to the service and starts its current
	 * index (0 without a playlist). Prev and next go to the service while it holds this playlist;
	 * otherwise they only move the local selection and redraw the list. Repeat cycles through its
	 * modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int i = view.getId();

			if (i == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent =
						new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra(
						"com.mivorio.dev278432.app601131.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
						"com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.trackEventWithCategory(
						"Podcast",
						"Play",
						"Podcast22039"
					);
				}
			}
			else if (i == R.id.pause)
			{
				if (audioService != null)
				{
					startService(
						new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (i == R.id.stop)
			{
				if (audioService != null)
				{
					startService(
						new Intent(
							audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (i == R.id.prev)
			{
				if (isPlaybackActive())
				{
					startService(
						new Intent(
							audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					final RecyclerView.Adapter listAdapter =
						recyclerView.getAdapter();
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (i == R.id.next)
			{
				if (isPlaybackActive())
				{
					startService(
						new Intent(
								audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter listAdapter =
						recyclerView.getAdapter();
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (i == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (i == R.id.indicator_repeat)
			{
				// Rotate repeat mode through OFF, ONE_TRACK, ALL_TRACKS
				Playlist.RepeatMode newMode =
					playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// A null playlist or repeat mode counts as OFF. Example: ONE_TRACK becomes
				// ALL_TRACKS and shows the "repeating all songs" toast.
				switch (newMode)
				{
					case OFF:
						setRepeatMode(
							newMode = Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
							newMode = Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
							newMode = Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the files on disk and with the audio
	 * service. Entries whose file vanished are unpinned or reset to NONE, queued downloads are
	 * restarted when allowed, and the service's current track gets a playing, streaming or paused
	 * state. It returns whether anything changed, and onPostExecute redraws the list only then and
	 * only if not cancelled.
	 */
	final class CacheSyncTask
	extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean syncedCache = false;
			// A local copy keeps the loop working if onStop clears the field meanwhile.
			final AudioCacheService audioCacheService = Podcast22039.this.audioCacheService;

			if (playlist != null && audioCacheService != null)
			{
				// When storage is unavailable, every file check fails, so downloaded entries are
				// treated as missing. Example: a downloaded entry whose file was deleted is
				// unpinned.
				final boolean connected = NetworkState.isStorageAvailable();
				final boolean downloadsAllowed = NetworkState.canDownload();

				if (audioService != null)
				{
					// Sync cache states with the playlist and the service's current track
					final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// sameTrack is only acted on together with samePlaylist below, so the
					// placeholder item only matters when the service plays another playlist.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int n = playlist.size();

					// isCancelled is checked on each pass, so onStop's cancel(true) ends the loop
					// early.
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem == null)
							continue;
						String url = playlistItem.uri;
						boolean sameTrack = playlistItem.isSameTrack(currentItem);

						if (audioCacheService.contains(url))
						{
							CacheItem cacheItem = audioCacheService.getItem(url);

							if (cacheItem.downloaded)
							{
								boolean cachedFile = connected && isCachedFile(cacheItem.fileName);
								if (!cachedFile)
								{
									audioCacheService.setPinned(url, false);
									syncedCache = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cachedFile = connected && isCachedFile(cacheItem.fileName);

								if (cachedFile)
								{
									audioCacheService.setPinned(url, true);
								}
								else
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								syncedCache = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
								{
									audioCacheService.download(playlistItem.uri, false);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								// A row still marked playing or streaming that is not the
								// service's current track is set to STOPPED, so at most that one
								// row shows playback.
								if (!samePlaylist || !sameTrack)
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									syncedCache = true;
								}
							}
						}

						if (samePlaylist && sameTrack)
						{
							CacheItem.CacheState state = null;

							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							}
							else if (audioService.isPaused())
							{
								state = CacheItem.CacheState.PAUSED;
							}

							// Other service states, such as stopped, leave the entry's state
							// unchanged.
							if (state != null)
							{
								audioCacheService.setStatus(url, state);
								syncedCache = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the file checks run; playback states are left
					// alone.
					final int n = playlist.size();

					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem == null)
							continue;
						String url = playlistItem.uri;

						if (audioCacheService.contains(url))
						{
							CacheItem cacheItem = audioCacheService.getItem(url);

							if (cacheItem.downloaded)
							{
								if (connected && isCachedFile(cacheItem.fileName))
									continue;
								audioCacheService.setPinned(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (connected && isCachedFile(cacheItem.fileName))
								{
									audioCacheService.setPinned(url, true);
								}
								else
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							syncedCache = true;
						}
					}
				}
			}

			return new Boolean(syncedCache);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean syncedCache = (Boolean)result;

			if (!isCancelled() && syncedCache)
			{
				if (recyclerView != null)
				{
					final RecyclerView.Adapter listAdapter =
						recyclerView.getAdapter();
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Each startCacheSync call stores a new task here; onStop cancels the one referenced.
	 */
	private CacheSyncTask playlistLoadTask;

	private void startCacheSync()
	{
		playlistLoadTask = new CacheSyncTask();
		if (playlistLoadTask != null)
		{
			playlistLoadTask.execute();
		}
	}

	/**
	 * Gets the service through the binder's reference. If the service has no tracks, it is given
	 * this playlist. If it holds the same playlist, this screen adopts the service's instance. An
	 * unrelated playlist is left in place. Then a cache sync runs, any pending autoplay plays, and
	 * the menu is rebuilt.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
				audioBound = true;

				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
					}
					else if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's instance means the index and state changes the
						// service makes are read by the adapter directly.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						final PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}

					startCacheSync();

					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}

				// This action can change the options menu (goto current track)
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				audioBound = false;
			}
		};

	/**
	 * Loads the shared cache file and then makes this screen's file current, attaches the service
	 * to the adapter and runs a sync. The resulting LOADED broadcast starts a further sync.
	 */
	private ServiceConnection audioCacheConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

				audioCacheBound = true;
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.setCurrent("Podcast22039_cache.dat");

				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						audioService.setAutoPlay(true);
					}
				}

				PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setCacheTracker(audioCacheService);
				}

				startCacheSync();
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				audioCacheBound = false;
				// Only the cacheSource reference and the adapter's tracker are cleared;
				// audioCacheService keeps its reference until onStop.
				cacheSource = null;
				PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setCacheTracker(null);
				}
			}
		};

	/**
	 * Stores the first fully visible row (0 when none is fully visible) as "listIndex" for
	 * refreshAdapter, plus the player state name and current track. commit writes synchronously.
	 * It runs on pause and before a manual refresh.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			final int firstVisiblePosition =
				layoutManager.findFirstCompletelyVisibleItemPosition();

			final int listIndex = firstVisiblePosition != -1 ? firstVisiblePosition : 0;
			SharedPreferences privatePrefs = getPreferences(MODE_PRIVATE);
			if (privatePrefs != null)
			{
				SharedPreferences.Editor ed = privatePrefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the json playlist if it is no older than maxAge milliseconds; the
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. AlarmManager.INTERVAL_DAY is
	 * 86,400,000 ms; 0 is passed when track info is being restored.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent i;
		i = new Intent(
			"com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.action.LOAD",
			null, this,
			Podcast22039_PlaylistManager.class);
		i.putExtra(
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
			"Podcast22039_playlist.json");
		i.putExtra(
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(i);
	}

	/**
	 * Selects the row, gives the playlist to the service and sends PLAY for that index. Any saved
	 * cache position is sent as SEEK_TO so the track resumes. Example: a stored progress of 30000
	 * resumes 30 s in; a negative value is not sent. The item is read through the adapter, so no
	 * adapter means nothing is played.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter =
			(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null)
		{

			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);

			int seekTo = -1;
			Intent intent =
				new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null)
			{
				seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0)
				{
					intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);

			trackTitleView = null;

			// Binding with the play intent makes onServiceConnected run, which also handles
			// pending autoplay.
			if (!audioBound)
			{
				audioBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * One toast is reused, so quick repeat taps replace its text instead of stacking several
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Applies the repeat mode to the service and the playlist, then stores its name under
	 * "REPEAT_MODE" in a shared preferences file. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", newRepeatMode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void setStatusText(String newStatus)
	{
		statusText = newStatus;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(newStatus);
	}

	/**
	 * The item id is the row position and the group is the action, as set in showContextMenu. Most
	 * actions return true directly. Stream, play and a started download break out to the "Play"
	 * analytics event below.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

        switch (group)
		{
			case MENU_GROUP_COPY_TO_RINGTONE:
				if (ringtoneAllowed)
				{
					// Write-settings comes first. With it, the storage-permission step runs;
					// without it, the settings dialog keeps type and row for onActivityResult.
					if (canWriteSettings())
					{
						setSoundWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;

			case MENU_GROUP_COPY_TO_NOTIFICATION:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;

			case MENU_GROUP_COPY_TO_ALARM:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;

			case MENU_GROUP_SHARE:
			{
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						String songTitle = "";

						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							songTitle = describeTrack(trackItem);

							if (songTitle.length() == 0) {
								songTitle = getString(
									R.string.listening_to, AppUtils.getAppName(this, themeIndex));
							}

							Intent i = new Intent(android.content.Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(android.content.Intent.EXTRA_TEXT, songTitle);
							startActivity(i);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(
							this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}

			// Stores the item and opens the progress dialog; onPrepareDialog then starts the
			// fetch.
			case MENU_GROUP_INFO:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;
			}

			// Queues a download whose completion starts playback through createPlayPendingIntent.
			// With the cache service bound it is called directly; otherwise the service is started
			// with a DOWNLOAD intent that carries the same autoplay pending intent.
			case MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent =
							createPlayPendingIntent(
								this,
								playlist,
								position,
								trackItem.title,
								requestCode
							);

						if (pendingIntent == null)
						{
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.download(trackItem.uri, false, true, pendingIntent);
						}
						else
						{
							// Start the cache service to download and then play
							final Intent i =
								new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", trackItem.uri);
							i.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT",
								pendingIntent);
							startService(i);
						}
						break;
					}
				}
				return true;
			}

			case MENU_GROUP_DOWNLOAD_ONLY:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(trackItem.uri, false);
						}
						else
						{
							final Intent i =
								new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", trackItem.uri);
							i.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				return true;
			}

			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
				}
				return true;
			}

			// Stream and Play both start the row through playTrack.
			case MENU_GROUP_STREAM:
			{
				playTrack(position);
				break;
			}

			case MENU_GROUP_PLAY:
			{
				playTrack(position);
				break;
			}

			case MENU_GROUP_PAUSE:
			{
				// Pause and stop apply only when the row is the service's current track; they also
				// set player type 2 and autoplay on the service.
				if (audioService != null)
				{
					if (playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)
						)
					{
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						startService(
							new Intent(
								audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				return true;
			}

			case MENU_GROUP_STOP:
			{
				if (audioService != null)
				{
					if (playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)
						)
					{
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						startService(
							new Intent(
								audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				return true;
			}

			// For the playing row, the service seeks to 0 and the saved position is cleared. For
			// other rows, only the saved position is cleared, which needs a bound cache service.
			// The list is redrawn when either happened.
			case MENU_GROUP_REWIND:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)
						)
					{
						changed = true;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(
								playlist.getItemUri(position), 0);
						}
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(
								playlist.getItemUri(position), 0);
							changed = true;
						}
					}
					if (changed)
					{
						final RecyclerView.Adapter listAdapter =
							recyclerView.getAdapter();
						if (listAdapter != null)
							listAdapter.notifyDataSetChanged();
					}
				}
				return true;
			}

			// Deletes the cached file through the bound service, or through a DELETE intent when
			// it is not bound.
			case MENU_GROUP_DELETE:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(trackItem.uri);
						}
						else
						{
							Intent i = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", trackItem.uri);
							startService(i);
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Reached only by the cases that break out of the switch: stream, play and a started
		// download.
		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory(
			"Podcast",
			"Play",
			"Podcast22039"
		);

		return true;
    }

	/**
	 * Opens the episode screen for the tapped row, passing the playlist through the manager's
	 * shared slot. The launch runs through AdManager.runAfterInterstitial, so it waits for any
	 * interstitial ad. Negative positions are ignored.
	 */
	@Override
    public void onItemClick(int position)
    {
		if (position < 0)
		{
			return;
		}

		Intent detailView = new Intent(this, Podcast22039_Episode.class);
		detailView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		detailView.putExtra("TRACK_INDEX", position);
		Podcast22039_PlaylistManager.setSharedPlaylist(playlist);
		final Intent pendingIntent = detailView;
		final StartActivityRunnable launcher =
			new StartActivityRunnable(
				this,
				pendingIntent
			);

		AdManager.runAfterInterstitial(this, launcher);
    }

	/**
	 * The receiver fields are non-null only while registered, from onStart to onStop, which keeps
	 * both calls from registering or unregistering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheServiceReceiver audioCacheReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Whether the track resources need expansion. It decides between loading and inline building,
	 * and whether the playlist is saved on stop and reloaded on restart. Saved as
	 * "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;

	/**
	 * Sets up the list and restores dialog, status and refresh state. It reads autoplay only on a
	 * fresh launch. It then picks the playlist source: when the manager is busy, the broadcast
	 * delivers the playlist. An expandable playlist is loaded from json. Otherwise the tracks are
	 * built inline from the resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		int activityTitle = R.string.Podcast22039_activity_title;
		setToolbarTitle(activityTitle);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
			themeIndex = AppUtils.getAppNameResId(this);

		boolean showTrackInfoRestored = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// True when the info dialog was showing or a fetch was running, which forces a fresh
			// load below.
			showTrackInfoRestored = showingTrackInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showTrackInfoRestored = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		// Skipped on recreation, so a rotation does not repeat the autoplay.
		if (i != null && savedInstanceState == null)
		{
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);

			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (Podcast22039_PlaylistManager.isLoadingOrExpanding(this))
		{
			// On recreation the saved values of these flags are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Podcast22039_track_types, R.array.Podcast22039_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast22039_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Podcast22039_track_types, R.array.Podcast22039_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload immediately when restoring track info, otherwise allow a day-old playlist
				loadPlaylist(
					showingTrackInfo || showTrackInfoRestored
						? 0
						: AlarmManager.INTERVAL_DAY);
			}
			else
			{
				// Non-expandable tracks are built directly from the four resource arrays, so no
				// manager round trip is needed.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.cacheKey = "Podcast22039/podcast_playlist_601131_278432_22039";
				builder = builder.addTracks(
					this,
					R.array.Podcast22039_track_files,
					R.array.Podcast22039_track_titles,
					R.array.Podcast22039_track_descriptions,
					R.array.Podcast22039_track_types
				);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22039_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		}

		// Makes the volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(
			this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The keys must match the reads in onCreate. The dialog scroll is saved only while the info
	 * dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View trackInfoDescription =
				trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoDescription != null)
			{
				trackInfoScrollY = trackInfoDescription.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the screen, an expanded but unsaved playlist is expanded again. A saved one
		// is reloaded if no older than a day.
		if (playlistExpandable)
		{
			AdManager.refreshOnRestart();
			// Other statuses trigger no reload.
			final PlaylistStatus status = Podcast22039_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	/**
	 * Reads the default play mode, then binds AudioService without starting it, and starts and
	 * binds the cache service with BIND_IMPORTANT. If the cache service is already bound, its
	 * files are reloaded instead. It then registers the four local receivers, each only when its
	 * field is null.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		Intent intent = null;

		if ( ! audioBound && ! audioBinding)
		{
			audioBinding = true;
			intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if ( ! audioCacheBound && ! audioCacheBinding)
		{
			audioCacheBinding = true;

			Intent audioStartIntent =
				new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			startService(audioStartIntent);
			bindService(audioStartIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrent("Podcast22039_cache.dat");
		}

		// Audio cache service receiver
		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * True only while the service holds the same playlist as this screen; the receivers and the
	 * prev and next buttons rely on this.
	 */
	private boolean isPlaybackActive()
	{
		boolean result =
			audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());

		return result;
	}

	/**
	 * Refreshed from preferences on each onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache sync
	 * and unbinds the audio service. It detaches the adapter's cache tracker, then requests a
	 * cache save while the service reference is still set, and only then unbinds and nulls it.
	 * Finally it unregisters the receivers, drops cached views and stops the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable
			&& !Podcast22039_PlaylistManager.isSavingOrExpanding(this)
			)
		{
			savePlaylist();
		}

		if (playlistLoadTask != null)
		{
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}

		if (audioBound)
		{
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBinding = false;
		}

		PlaylistAdapter adapter =
			(PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheTracker(null);
		}

		// Called before audioCacheService is nulled below; if the service was never bound, the
		// reference is null.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		timeSeekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the list position on every pause for refreshAdapter to restore.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch so its result does not arrive after the activity is gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Puts the playlist into the manager's shared slot before starting the SAVE intent, the same
	 * hand-off refreshPlaylist uses.
	 */
	private void savePlaylist()
	{
		final Intent i = new Intent
			(
				"com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast22039_PlaylistManager.class
			);
		i.putExtra(
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
			"Podcast22039_playlist.json"
		);
		Podcast22039_PlaylistManager.setSharedPlaylist(playlist);

		startService(i);
	}

	/**
	 * If the refresh item exists, its action view is expanded. If it does not,
	 * refreshProgressShown is set so onCreateOptionsMenu can start the spinner later. Example: a
	 * call in onCreate sets the flag; once the menu exists, the second call expands the item and
	 * clears the flag.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshProgressShown = refreshMenuItem == null;
	}

	/**
	 * Always clears the flag, so a recreated menu does not start the spinner again.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShown = false;
	}
}
