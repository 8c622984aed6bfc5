/*
 * Shows one podcast's episode list and connects it to two bound services: a playback service and a
 * download cache service. User actions from row taps, the per-row context menu, the options menu
 * and the control buttons become intents or direct calls to those services. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved by the playlist manager
 * service. That service reports back through local broadcasts, and the receivers registered in
 * onStart and removed in onStop apply the results to the shared playlist field. A background task
 * matches cache entries against files on disk and against the player's current track. Setting a
 * track as ringtone, notification or alarm sound keeps the request in pendingPermissionType and
 * pendingTrackIndex while the settings screen, permission dialogs and result callbacks run.
 */
package com.mivorio.dev278432.app601131;

import android.Manifest;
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

import com.mivorio.dev278432.app601131.AudioService.PlayerState;
import com.mivorio.dev278432.app601131.CacheItem.CacheState;
import com.mivorio.dev278432.app601131.Playlist.AdvanceMode;
import com.mivorio.dev278432.app601131.Playlist.ShuffleMode;
import com.mivorio.dev278432.app601131.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app601131.Playlist.PlaylistSource;
import com.mivorio.dev278432.app601131.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as click listener for the control buttons, as row click listener for PlaylistAdapter and
 * as the builder of each row's context menu; the group ids chosen in showContextMenu are decoded
 * again in onContextItemSelected.
 */
public class Podcast22036 extends MivorioActivity
    implements View.OnClickListener,
    	       PlaylistAdapter.ItemClickListener,
    	       PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means the theme has not been looked up yet; onCreate resolves it once through
	 * AppUtils.getThemeId, and the share actions use it to get the app name for fallback text.
	 */
	int themeId = -1;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    /**
     * cacheStarted blocks a second start and bind in onStart while a bind is still pending; onStop
     * clears both flags after unbinding, so the next onStart binds again.
     */
    private boolean cacheBound, cacheStarted;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSource cacheSource;

    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Static, so every instance of this screen shares it; while true, showContextMenu may offer
     * the download entries (groups 11 and 12) for uncached remote tracks.
     */
    private static boolean showDownloadOption = true;
    /**
     * The track info dialog text is kept in these fields rather than in the dialog. This lets
     * onPrepareDialog refill the views whenever the dialog is shown again, and lets
     * onSaveInstanceState carry the text across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * -1 in either field means no sound-setting request is pending. Both hold a ringtone,
     * notification or alarm request while the write-settings screen or the storage permission
     * prompt is open, and every cancel, denial or completion path sets them back to -1.
     */
    private int pendingPermissionType = -1, pendingTrackIndex = -1;

    /**
     * These values do two jobs: they are the request codes passed to requestPermissions and
     * switched on in onRequestPermissionsResult, and they are the group ids of context menu
     * entries decoded in onContextItemSelected.
     */
    private final static int PERMISSION_SET_RINGTONE = 1;
    private final static int PERMISSION_SET_NOTIFICATION = 2;
    private final static int PERMISSION_SET_ALARM = 3;
    private final static int PERMISSION_SHARE = 4;
    /**
     * Group 6 in onContextItemSelected opens the track info progress dialog for the chosen row.
     */
    private final static int PERMISSION_MENU_PLAY = 6;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending sound-setting request.
     */
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Vertical scroll offset of the info dialog's description scroll view; onSaveInstanceState
     * reads it from the live view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled or started in onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Created on first use and then reused by setRepeatMode, so repeated taps replace the message
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    private TextView trackTitleView;
    /**
     * Last error text shown in the title view; it is saved and restored with instance state so the
     * message is shown again after recreation.
     */
    private String statusText;
    /**
     * Only the most recently started status task is held here, and onStop cancels only that one.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * Null when the menu has not been created yet or the refresh item was removed; showRefreshing
     * and hideRefreshing act on the item only when it is set.
     */
    private MenuItem refreshMenuItem;
    
    private int noValueMarker = -536870913, noValueMarkerAlt = -536870913;
    /**
     * serviceStarting is set before bindService so that onStart and playTrack do not bind twice
     * while a connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBound = false, serviceStarting = false;
    /**
     * Each flag gates its context menu action in onContextItemSelected; an action whose flag is
     * false is ignored there.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept in the menu.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a refresh request made before the refresh item existed, so onCreateOptionsMenu can
     * expand the item once the menu is built; the value is saved with instance state.
     */
    private boolean refreshingActive;
    private boolean blinkVisible = false;
    /**
     * When set, the first track starts once the service connects or the adapter is updated, but
     * only if nothing else is playing.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Created on the main thread, so task callbacks post their dialog changes through it to run on
     * the UI thread.
     */
    private final Handler uiHandler = new Handler();
    
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();
    private int displayRotation = -1;
    
    /**
     * Track index from the launch intent extra "AutoPlayTrack"; -1 means none. updateAdapter or
     * the service connection uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

	/**
	 * Last live-stream URI whose info fetch gave no usable metadata. isNewBadHtml compares against
	 * it so that the same stream is not fetched again; it is kept in instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched. onPrepareDialog reads it when the progress dialog is
	 * prepared, and it is saved in instance state.
	 */
	AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;

	/**
	 * Toolbar colour reported by onToolbarSwatchReady; the -1 report is ignored.
	 */
	private int toolbarColorValue;

    /**
     * Builds the PendingIntent that the cache service fires after a download-and-play request. It
     * starts AudioService with the PLAY action for one track index, with player type 2, the
     * playlist id when a playlist is present, and the manager's action prefix. It also carries a
     * nested PendingIntent for the manager's load of the saved playlist JSON. With flags 0, an
     * existing PendingIntent with the same request code and an equal intent is returned with its
     * old extras, so callers pass a fresh code from RequestCodes.next().
     */
    static PendingIntent buildPlayIntent(Context ctx, Playlist playlist, int track, String trackTitle, int requestCode) {
        Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, ctx, AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", track);
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        }
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Podcast22036_PlaylistManager.getActionPrefix());
        // The title extra is added only when the title is non-null and non-empty; otherwise the
        // intent has no TITLE extra.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", trackTitle);
        }
        
        // The nested load intent gets its own request code from RequestCodes.next(), separate from
        // the code the caller passed for the outer intent.
        Intent loadPlaylist = Podcast22036_PlaylistManager.createLoadIntent(ctx, "Podcast22036_playlist.json");
        PendingIntent loadToken = PendingIntent.getService(ctx, RequestCodes.next(), loadPlaylist, 0);
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", loadToken);
        return PendingIntent.getService(ctx, requestCode, serviceIntent, 0);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens come from a string-array resource and are used by
		// the base activity's up navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker under the key "material".
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

    /**
     * Builds share text in the form "title (artist, album, date) uri" inside the listening_to
     * string. For title "Ep 1", artist "Ann", album "Live", no year and uri "u" the inner text is
     * "Ep 1 (Ann, Live) u". With no title the text is just the uri, and when both are missing an
     * empty string is wrapped.
     */
    private String describeTrack(AudioItem track) {
		String msg = "";
    	if (track != null) {
			String title = track.title;
            if ((title != null) && (title.length() > 0)) {
				String artist = track.artist;
                String album = track.album;
                String year = track.year;
                
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                
                // The parenthesised part is built only when at least one of artist, album or year
                // is present. The first present field opens it, and each later one is added after
                // ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    msg = title + " (";
                    if (haveArtist) {
                        msg += artist;
                        if (haveAlbum) {
                            msg += ", " + album;
                        }
                        if (haveYear) {
                            // The year field is parsed by DateParser and shown as an abbreviated
                            // date in the device locale, not as the raw text.
                            Date trackDate = DateParser.parse(year);
                            msg += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        msg += album;
                        if (haveYear) {
                            Date trackDate = DateParser.parse(year);
                            msg += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date trackDate = DateParser.parse(year);
                        msg += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = msg + ")";
                }
                // Title is non-empty on this path, so a single space always separates it from the
                // uri.
                msg = ((title.length() > 0) ? title + " " : title) + track.uri;
            } else {
				String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
					msg = track.uri;
                }
            }
        }
    	return getString(R.string.listening_to, msg);
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument; a back
     * press or an outside touch reaches the cancel listener instead, so callers must reset their
     * state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener outClickListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(outClickListener)
            .create().show();
    }

    /**
     * Stores the request first, then asks the user to open the system write-settings page for this
     * package. The result comes back through onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST; choosing Cancel or dismissing the dialog drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * When the user comes back from the write-settings page with the grant given, and both pending
     * fields are set, the request moves on to applySoundSetting, which may still have to ask for
     * storage permission. Without the grant the request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					applySoundSetting(pendingPermissionType, pendingTrackIndex);
                }
            } else {
				pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        } 

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the permission type, so each case maps straight to a RingtoneManager
     * type. Only the first grant result is checked because one permission is requested. The
     * pending fields are cleared afterwards on every path, including codes passed up to the base
     * class.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Second stage of a sound-setting request, after write-settings access is known. The pending
	 * fields are set first because onRequestPermissionsResult reads pendingTrackIndex once the
	 * user answers. If storage permission is missing, the user gets a rationale dialog or the
	 * system prompt, with the permission type as request code. If it is already granted, the sound
	 * is set at once and the pending state is cleared.
	 */
	private void applySoundSetting(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The field is used here instead of the parameter because
										// this listener runs later, after the dialog closes.
										ActivityCompat.requestPermissions(Podcast22036.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;

								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			switch (permissionType) {
				case PERMISSION_SET_RINGTONE:
					setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION:
					setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM:
					setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and, for ringtones only, the device has a phone radio.
	 * Each failed check shows its own toast and stops. Otherwise SetRingtoneService gets the item,
	 * the playlist's asset folder and the type, and reports back through broadcasts to
	 * SetRingtoneReceiver.
	 */
	private void setSoundFromItem(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as having a phone, so only a reported
					// PHONE_TYPE_NONE blocks setting a ringtone.
					boolean hasPhone = (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
					if (!hasPhone && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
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
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	private static String buildEventName() {
		// Lower-cases the category and appends "_event", giving "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * True for a non-null URI that differs from the last one whose fetch failed. A stream that
	 * already returned no metadata is therefore shown without a new network fetch.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * Final step of a track info fetch. The task reference and the pending item are cleared first,
	 * so a later state save does not restore a fetch that has already finished. The dialog work is
	 * posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
    	trackInfoTask = null;
    	pendingTrackItem = null;
    	if (uiHandler != null) {
			uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String sep = System.getProperty("line.separator");
                    String al = "", ar = "", yr = "", mc = "";
                    String title;
                    // The empty metadata is checked by reference, so only the exact object
                    // returned by StreamMetadata.empty() counts as empty.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String stationName = metadata.getSongTitle();
                        // When the stream reports a song title, it goes under the track title with
                        // a blank line between them.
                        if (stationName.length() > 0) {
                            title = track.title + sep + sep + metadata.getSongTitle();
                        } else {
                            title = track.title;
                        }
                        // Builds the stream status block one line per value: online or offline by
                        // streamStatus, current and unique listeners, peak, maximum and bitrate.
                        mc = getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = track.title;
                    }
                    trackInfoTitle = title;
                    // Album, artist and year are always empty on this path, so onPrepareDialog
                    // hides those three rows.
                    trackInfoAlbum = al;
                    trackInfoArtist = ar;
                    trackInfoYear = yr;
                    trackInfoShoutcast = mc;
                    trackInfoDescription = track.description;
                    // A new dialog starts at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    String type;
                    // The analytics label comes from isNewBadHtml. The live-stream callback sets
                    // lastBadHtml before calling here when metadata is empty, so those cases are
                    // logged as "Invalid 7.html".
                    if (isNewBadHtml(track.uri)) {
                        type = "Valid 7.html";
                    } else {
                        type = "Invalid 7.html";
                    }
                    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", type);
                }
            });
        }	
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON if it is no older than maxAge
     * milliseconds. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one
     * makes the receiver expand the playlist again from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.action.LOAD", null, this, Podcast22036_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22036_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);	
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast22036_activity_title);  
	}  

	@Override
    protected String getActivityTypeForAnalytics() {  
    	return "Podcast";  
    }  

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the repeat mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in a shared preferences file with commit, which writes before returning. A toast
     * appears only for a non-null, non-empty message, and it reuses the toast field.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
        	playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null) {
        		ed.putString("REPEAT_MODE", mode.name());
        		ed.commit();
        	}
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

	private boolean isPlayingCurrentPlaylist() {
    	// True only when both the service and the playlist exist and the service holds the same
    	// playlist as this screen.
    	return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	/**
	 * The first call creates the PlaylistAdapter with this screen's row layout; later calls hand
	 * the existing adapter the current playlist and cache tracker. The list is scrolled back to
	 * the saved listIndex, 0 by default. Auto-play starts a track only when the service is
	 * stopped, or paused on another playlist, so it does not take over playback of this one.
	 */
	private void updateAdapter() {
    	if (recyclerView == null) return;

    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast22036));
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
        		if (audioCacheService != null) {
        			adapter.setCacheTracker(audioCacheService);
        		}
    		}
    	}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
    		int listIndex = prefs.getInt("listIndex", 0);
    		if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    	}
    	if ((playlist != null) && (audioService != null)) {
    		// An explicit track from the launch intent wins over the generic pending flag and is
    		// used once: it is reset to -1 whether or not playback started.
    		if (autoPlayTrack >= 0) {
    			boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
    				playTrack(autoPlayTrack);
    			}
    			autoPlayTrack = -1;
    		} else {
    			// Nothing is pending, so the method returns before touching the flag.
    			if (!autoPlayPending) return;
    			boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
    				playTrack(0);
    			}
    		}
    		autoPlayPending = false;
    	}
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the player state name
     * and current index. updateAdapter reads listIndex back when the list is shown again.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Marks the row as current, gets the track through the adapter, and starts the service with
     * the play action, the index and, when the cache knows one, the saved resume position.
     * Starting the service keeps playback running after onStop unbinds. If the service is not
     * bound yet, the same intent is used to bind.
     */
    private void playTrack(int position) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
		AudioItem track = null;

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	if (adapter != null) {
			track = (AudioItem)adapter.getItem(position);
    	}

        if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
                
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(track.uri);
				// A negative progress from the cache means no saved position, so SEEK_TO is left
				// out and playback starts from the beginning.
				if (seekTo >= 0) {
					serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
				}
			}
			startService(serviceIntent);
			// Dropping the cached view makes setStatusText look up the title view again on its
			// next call.
			trackTitleView = null;
			if (serviceBound == false) {
				serviceStarting = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			}
    	}
    }
    
    // The shuffle mode is fixed to sequential for this podcast.
    private ShuffleMode resolveShuffleMode() {
    	ShuffleMode mode = ShuffleMode.SEQUENTIAL;
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		} else {
    			mode = ShuffleMode.SEQUENTIAL;
    		}
    	}
        return mode;
    }

    /**
     * Puts a playlist with no tracks, holding only the cache key, source, modes and owner class,
     * into the manager as its current playlist. The manager then gets the EXPAND action with the
     * file, title, description and type arrays and saves the result to the JSON file. The refresh
     * view stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast22036_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.cacheKey = "Podcast22036/podcast_playlist_601131_278432_22036";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22036_Episode";
        Podcast22036_PlaylistManager.setCurrentPlaylist(expander.build());        
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22036_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22036_track_titles);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22036_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22036_track_types);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22036_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

	/**
	 * Moves the service onto the new playlist while keeping the track it is on. If the service
	 * holds an unrelated playlist, the method returns and leaves the service untouched. Otherwise
	 * the service's current index is checked against the item actually playing; when it no longer
	 * matches, the item is found in the new list, first as an item and then by URI. The player
	 * state is copied over before the switch.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist previous = audioService.getPlaylist();
			if (previous != null) {
				Playlist.prepare();
				if (!previous.matches(playlist)) {
					if (!previous.isSamePlaylist(newPlaylist)) {
						return;
					}
					int curIndex = previous.getCurrentIndex();
					if ((curIndex == -1) || (!AudioItem.areSameTrack(previous.getItem(curIndex), audioService.getCurrentItem()))) {
						// The stored index no longer points at the playing track, so look the track up instead
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							curIndex = newPlaylist.indexOf(current);
							if (curIndex == -1) curIndex = newPlaylist.indexOfUri(current.uri);
						} else {
							curIndex = -1;
						}
					}
					// An index of -1 from a failed lookup leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

    /**
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's current
     * playlist, force repeat OFF and the resolved shuffle mode, sync the service and redraw;
     * LOADED also writes the playlist back to the file. ERROR uses the status extra only to stop
     * the refresh view after a failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playing = false;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					// The check runs before the playlist field is replaced. It is true when the
					// service has no playlist or holds this screen's old one. It stays false with
					// no bound service, so the audioService calls further down never run against
					// null.
					playing = ((current == null) || (current.isSamePlaylist(playlist)));
				}
        	    RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = null;
				shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Podcast22036_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylistToFile();
					if (playing) {
                		audioService.setPlaylist(playlist);
		               	audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = false;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					playing = ((current == null) || (current.isSamePlaylist(playlist)));
				}
        	    RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = null;
				shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Podcast22036_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (playing) {
                		audioService.setPlaylist(playlist);
		               	audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshing();
			} else if ("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusMsg = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
				if (statusMsg != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not in the enum, so the manager must send one of its constant names.
					PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
					switch (status) {
						case ERROR_LOADING:	// Fall through
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
    }
	
    /**
     * Hands the playlist to the manager through its static current-playlist slot, then requests
     * SAVE to the JSON file. The PLAYLIST_SAVED reply is received but not acted on.
     */
    private void savePlaylistToFile() {
    	Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.action.SAVE", null, this, Podcast22036_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22036_playlist.json");
		Podcast22036_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
	/**
	 * Updates the seek bar and the elapsed time label, then schedules itself again on the seek bar
	 * one second later while the service is playing. It stops on its own once playback stops or
	 * the service or seek bar is gone.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
    				int seekPos = audioService.getCurrentPosition();
					// A position of -1 means the service has none, and the label shows "0:00"
					// instead of a formatted time.
					if (seekPos != -1) {
    					seekBar.setProgress(seekPos);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(seekPos)); 
						}
					} else {
						seekBar.setProgress(seekPos);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00"); 
						}
					}
	    			if (audioService.isPlaying()) {
    					seekBar.postDelayed(seekUpdater, 1000);
					}
    			}
			}
		}
	};

	/**
	 * Each time Blinker runs this action it flips the elapsed time label between visible and
	 * invisible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
   				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Stores the text, so it can be saved with instance state, and caches the title view lookup.
	 * onStop and playTrack clear that cache so the next call finds the view again.
	 */
	private void setStatusText(String msg) {
		statusText = msg;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(msg);
		}
	}
	
	/**
	 * When the playback service connects: if it has no playlist or an empty one, it takes this
	 * screen's playlist with auto-play on. If it already plays the same playlist, this screen
	 * adopts the service's instance, so both share one current index and state. Any other playlist
	 * is left alone. Then the cache status task runs, any pending auto-play starts, and the menu
	 * is rebuilt so goto_current_track visibility follows the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if ((playlist != null) && (audioService != null)) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else {
					boolean playing = playlist.isSamePlaylist(oldPlaylist);
					if (playing) {
						playlist = oldPlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
               	cacheStatusTask = new CacheStatusTask();
            	if (cacheStatusTask != null) cacheStatusTask.execute();
				if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
        			if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false; 
					}
            	}
			}
            supportInvalidateOptionsMenu();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
        }
	};
	
    /**
     * When the cache service connects, the shared audio_cache.dat is merged in and
     * Podcast22036_cache.dat becomes its current file. The adapter gets the service as its cache
     * tracker, so rows can show download state, and a status task checks the entries. On
     * disconnect the tracker is taken from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrent("Podcast22036_cache.dat");
            if ((audioService != null) && (playlist != null)) {
    		    Playlist oldPlaylist = audioService.getPlaylist();
	    	    boolean playing = playlist.isSamePlaylist(oldPlaylist);
                if (playing) audioService.setAutoPlay(true);
            }
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
				adapter.setCacheTracker(audioCacheService);
			}
           	cacheStatusTask = new CacheStatusTask();
        	if (cacheStatusTask != null) cacheStatusTask.execute();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
				adapter.setCacheTracker(null);
			}
        }
	};
	
	/**
	 * Background pass over the playlist that matches cache entries with files on disk and with the
	 * player's state. It returns true when any entry changed, and onPostExecute then redraws the
	 * list unless the task was cancelled. The loop checks isCancelled on each row, so the cancel
	 * in onStop stops it early.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
		public CacheStatusTask() {
		}
		@Override protected void onCancelled() {
		}
		@Override protected Boolean doInBackground(Object... params) {
			// Copied to a local because onStop sets the field to null on the main thread while
			// this loop may still be running.
			final AudioCacheService audioCacheService = Podcast22036.this.audioCacheService;
			boolean modified = false;
			if ((playlist != null) && (audioCacheService != null)) {
				// When storage is unavailable, every exists check below stays false, so downloaded
				// entries are unpinned and DOWNLOADED entries are reset to NONE.
				boolean filesAllowed = NetworkState.isStorageAvailable();
				boolean isOnline = NetworkState.canDownload();
				if (audioService != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem current;
					if (playing) {
						current = audioService.getCurrentItem();
					} else {
						// When another playlist is playing, the empty item is used as current, so
						// no row here is treated as the playing track.
						current = AudioItem.empty();
					}
					int count = playlist.size();
					for (int index = 0; (index < count) && (!isCancelled()); index ++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isThis = item.isSameTrack(current);
                        	if (audioCacheService.contains(url)) {
					            CacheItem cacheItem = audioCacheService.getItem(url);
					            // An entry flagged as downloaded whose file is missing gets
					            // unpinned.
					            if (cacheItem.downloaded) {
						            boolean exists = false;
                                    if (filesAllowed && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
					                    String path = audioCacheService.getCachedFilePath(cacheItem.fileName);
					                    File file = new File(path);
					                    exists = file.exists();
                                    }
					                if (!exists) {
					                	audioCacheService.setPinned(url, false);
					                	modified = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
						            boolean exists = false;
                                    if (filesAllowed && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
					                    String path = audioCacheService.getCachedFilePath(cacheItem.fileName);
					                    File file = new File(path);
					                    exists = file.exists();
                                    }
					                if (exists) {
					                	audioCacheService.setPinned(url, true);
					                } else {
					                	audioCacheService.setStatus(url, CacheState.NONE);
                                    }
					                modified = true;
                                }
                                CacheState state = cacheItem.state;
                        		// While online, queued entries get their download restarted,
                        		// except live streams and tracks that cannot be downloaded.
                        		if (isOnline && state == CacheState.QUEUED) {
                            		if (item.isDownloadable() && (!item.type.isLiveStream())) {
										audioCacheService.download(item.uri, false);
                            		}
								} else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
					                if ((!playing) || (!isThis)) {
					                	audioCacheService.setStatus(url, CacheState.STOPPED);
                                		modified = true;
                                	}
								}
							}
							// The current track's entry follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state leaves the entry
							// as it is.
							if (playing) {
								if (isThis) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											audioCacheService.setStatus(url, CacheState.STREAMING);
										} else {
			                        		audioCacheService.setStatus(url, CacheState.PLAYING);
										}
	 	                                modified = true;
									} else if (audioService.isPaused()) {
										audioCacheService.setStatus(url, CacheState.PAUSED);
										modified = true;
									}
								}
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int index = 0; (index < count) && (!isCancelled()); index ++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
	                    	if (audioCacheService.contains(url)) {
					            CacheItem cacheItem = audioCacheService.getItem(url);
					            if (cacheItem.downloaded) {
						            boolean exists = false;
                                    if (filesAllowed && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
					                    String path = audioCacheService.getCachedFilePath(cacheItem.fileName);
					                    File file = new File(path);
					                    exists = file.exists();
                                    }
					                if (!exists) {
					                	audioCacheService.setPinned(url, false);
					                	modified = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
						            boolean exists = false;
                                    if (filesAllowed && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
					                    String path = audioCacheService.getCachedFilePath(cacheItem.fileName);
					                    File file = new File(path);
					                    exists = file.exists();
                                    }
					                if (exists) {
					                	audioCacheService.setPinned(url, true);
					                	modified = true;
					                } else {
					                	audioCacheService.setStatus(url, CacheState.NONE);
            	                		modified = true;
									}
                                }
                            }
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService source = audioCacheService;
			}
			return new Boolean(modified);
		}
		@Override protected void onPostExecute(Boolean result) {
			// A task cancelled in onStop leaves the list alone even if it finished with changes.
			if (isCancelled()) return;
			if (result.booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
        }
	}
    
	/**
	 * Registered in onStart for SetRingtoneService's two result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs any handling here.
			if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action)) {
			}
        }
	}
	
	/**
	 * Player broadcasts are ignored while the service is not playing this playlist. STATE_CHANGED
	 * redraws the rows, POSITION_CHANGED moves the seek bar and the elapsed label, and ERROR puts
	 * the message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false) return;
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
    				// Position defaults to 0 when the extra is missing.
    				int seekPos = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(seekPos);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPos)); 
					}
                }
			} else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (msg != null) {
                	setStatusText(msg);
				}
			}
        }
	}

	/**
	 * Handles cache service broadcasts: STATUS_CHANGE redraws rows, DELETED shows a toast only for
	 * a URI in this playlist, LOADED reruns the status check for either of this screen's two cache
	 * files, and ERROR toasts a non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String sourceURI = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((sourceURI != null) && (sourceURI.length() > 0) && (playlist != null)) {
                	playlist.indexOfUri(sourceURI);
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
				String sourceURI = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((sourceURI != null) && (sourceURI.length() > 0) && (playlist != null)) {
	                int curIndex = playlist.indexOfUri(sourceURI);
	                if (curIndex != -1) Toast.makeText(Podcast22036.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
            	// Files other than the shared cache and this podcast's cache are ignored, so loads
            	// done for other screens do not trigger a check here.
            	if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast22036_cache.dat")))) {
                   	cacheStatusTask = new CacheStatusTask();
                	if (cacheStatusTask != null) cacheStatusTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
            	}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
	        	if ((msg != null) && (msg.length() > 0)) {
					Toast.makeText(Podcast22036.this, msg, Toast.LENGTH_LONG).show();
	        	}
			}
        }
	}

	/**
	 * Sets up the list, restores dialog and refresh state from a saved bundle, and reads the
	 * auto-play track only on a fresh launch, so a recreated screen does not start playback again.
	 * If the manager is idle, expandable playlists are loaded from the saved file and others are
	 * built directly from the resource arrays. If the manager is busy, the screen waits for its
	 * broadcast and shows the refresh view while it expands. Volume keys control the music stream.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast22036_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

		boolean needGettingTrackInfo = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch in progress changes the load below to use a max age of 0.
            if (pendingTrackItem != null) needGettingTrackInfo = true;
		    // Get saved dialog fields
    	    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    	    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // The scroll position is applied when the dialog is prepared
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            refreshingActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // On recreation the launch intent is ignored, so autoPlayTrack stays -1.
        if (startIntent != null && savedInstanceState == null) {
        	autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
        }

		autoPlayPending = false;

		// A load or expand already running will broadcast its result, so no new one is started
		// here.
		if (Podcast22036_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22036_track_types, R.array.Podcast22036_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge;
				// While a track info dialog or fetch is being restored, the load asks for a max
				// age of 0. Otherwise the max age is one day.
				if (showingTrackInfo || needGettingTrackInfo) {
					maxAge = 0;
				} else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// Non-expandable playlists are built at once from the four resource arrays under
				// the same cache key, source, modes and owner class that refreshPlaylist uses, and
				// shown without the manager.
				PlaylistExpander expander = new PlaylistExpander(this);
            	expander.cacheKey = "Podcast22036/podcast_playlist_601131_278432_22036";
            	expander = expander.addTracks(this, R.array.Podcast22036_track_files, R.array.Podcast22036_track_titles, R.array.Podcast22036_track_descriptions, R.array.Podcast22036_track_types);
            	expander.source = PlaylistSource.MANUAL;
            	expander.shuffleMode = resolveShuffleMode();
            	expander.repeatMode = RepeatMode.OFF;
            	expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22036_Episode";
            	playlist = expander.build();        
				updateAdapter();
		    }
		} else {
			// On recreation, playlistExpandable and refreshNeeded come from the saved bundle
			// instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22036_track_types, R.array.Podcast22036_track_files);
            	refreshNeeded = playlistExpandable;
			}
			if (Podcast22036_PlaylistManager.isExpanding(this)) showRefreshing(); 
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
			// The current rotation is read from the default display and stored in displayRotation.
			displayRotation = display.getRotation();
        }
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its children. OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog stops the fetch task, drops the pending track and removes the
     * dialog, so the next showDialog builds a new one.
     */
    @Override protected Dialog onCreateDialog(int id) {
    	switch (id) {
    		case DIALOG_SHOW_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog result = new android.support.v7.app.AlertDialog.Builder(this)
        			.setTitle(R.string.track_info_dialog_title)
        			.setView(trackInfoView)
    			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
    				})
    			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
    				})
		            .create();
		        return result;
    		}
    		case DIALOG_TRACK_INFO_PROGRESS: { 
    		    ProgressDialog progress = new ProgressDialog(this);
        		progress.setMessage(getString(R.string.getting_track_info));
        		progress.setIndeterminate(true);
        		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
					    	trackInfoTask.cancel(true);
                    	    trackInfoTask = null;
                    	    pendingTrackItem = null;
                    	    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                		}
					}
				});
        		return progress;
    		}
    	}
    	return super.onCreateDialog(id);
    }

    /**
     * goto_current_track is shown only when the service plays this playlist and the playlist has a
     * current index.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
    	if (gotoCurrent != null) {
    		boolean visible = false;
    		if ((playlist != null) && (audioService != null)) {
    			visible = playlist.isSamePlaylist(audioService.getPlaylist());
    			int curIndex = playlist.getCurrentIndex();
    			visible = visible && (curIndex != -1);
    		}
    		gotoCurrent.setVisible(visible);
    	}
        return super.onPrepareOptionsMenu(menu);
    }
  
	/**
	 * The info dialog is refilled from the trackInfo fields every time it is shown: the title
	 * falls back to track_has_no_title, and each other section shows its heading, divider and text
	 * only when its field is non-empty. For the progress dialog this is where the fetch starts,
	 * based on pendingTrackItem.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
		    	TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (text != null) {
        			String displayText;
        			if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
        				displayText = getString(R.string.track_has_no_title);
					} else {
						displayText = trackInfoTitle;
					} 
                	text.setText(displayText);
            	}
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
    				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
    				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                	if (artistText != null) {
                		artistText.setText(trackInfoArtist);
                		artistText.setVisibility(View.VISIBLE);
            		}
    			} else {
    				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
    				if (artistLine != null) artistLine.setVisibility(View.GONE);
                	if (artistText != null) artistText.setVisibility(View.GONE);
            	}
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
    				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
    				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                	if (albumText != null) {
                		albumText.setText(trackInfoAlbum);
                		albumText.setVisibility(View.VISIBLE);
            		}
    			} else {
    				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
    				if (albumLine != null) albumLine.setVisibility(View.GONE);
                	if (albumText != null) albumText.setVisibility(View.GONE);
            	}
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
		    	TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
    				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
    				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                	if (yearText != null) {
                		yearText.setText(trackInfoYear);
                		yearText.setVisibility(View.VISIBLE);
            		}
    			} else {
    				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
    				if (yearLine != null) yearLine.setVisibility(View.GONE);
                	if (yearText != null) yearText.setVisibility(View.GONE);
            	}
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling before layout would have no content height to scroll
							// into.
							scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
        	final AudioItem track = pendingTrackItem;
            if (track != null) {
				// Live streams are fetched with ShoutcastInfoTask unless this URI already failed;
				// a URI that failed goes straight to the dialog with empty metadata.
				if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                    	pendingTrackItem = track;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override public void onTrackInfo(StreamMetadata result) {
								StreamMetadata metadata = result;
								// After an empty result the URI is recorded, so isNewBadHtml skips
								// the network fetch next time.
								if ((metadata == null) || (metadata == StreamMetadata.empty())) {
									// No usable metadata, so skip this URL's info page next time
									lastBadHtml = track.uri;
								}
								showTrackInfo(track, metadata);
        					}
       					};
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						trackInfoTask = task;
						task.execute(track.uri);
					} else {
                        showTrackInfo(track, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = track;
                	// For non-live tracks the callback passes StreamMetadata.empty(), so the
                	// dialog shows the track title and description.
                	MetadataCallback callback = new MetadataCallback() {
						@Override public void onMetadata(TrackMetadata result) {
							showTrackInfo(track, StreamMetadata.empty());
       					}
                    };
					if (track.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
                        	String path = track.uri;
                        	String folder = (playlist != null) ? playlist.assetFolder : null;
                        	// Asset paths get the playlist's asset folder prepended when it is
                        	// set: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                        	if ((folder != null) && (!"".equals(folder))) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor asset = getAssets().openFd(path);
							task.execute(asset);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
               	            pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override public void run() {
   										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									}
								});
							}
						}
					} else {
						UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(track.uri);
					}
				}
			} else {
				// With no pending track there is nothing to fetch; the progress dialog is closed
				// and the case is logged to analytics.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        				}
        			});
				}
				Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

    /**
     * The menu item id holds the row position and the group id holds the action, as set in
     * showContextMenu. Group 6 opens track info; groups 1 to 3 set sounds after the write-settings
     * check; 4 shares; 11 downloads and then plays through a PendingIntent; 12 only downloads; 13
     * cancels; 14 and 15 play; 16 and 17 pause or stop the current row; 18 rewinds; 19 deletes the
     * cached file. Every case that breaks reaches the final return true, so only the default case
     * and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		if (groupId == PERMISSION_MENU_PLAY) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					track.type.isLiveStream();
					pendingTrackItem = track;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
    	switch (groupId) {
		    case PERMISSION_SET_RINGTONE:
				if (ringtoneAllowed) {
					// Writing system settings is checked first. Without it the request waits
					// behind the settings screen, and applySoundSetting then handles the storage
					// permission.
					if (canWriteSettings()) {
						applySoundSetting(PERMISSION_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                	}
				}
    			break;
			case PERMISSION_SET_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applySoundSetting(PERMISSION_SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
                    }
                }
    			break;
			case PERMISSION_SET_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applySoundSetting(PERMISSION_SET_ALARM, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_SET_ALARM, position);
                    }
                }
    			break;
			case PERMISSION_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
    		    	if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String msg = describeTrack(track);
							if (msg.length() == 0) msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                		} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                }
        			} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
				break;
			case 11: {
				if (playlist == null) break;
				AudioItem track = playlist.getItem(position);
				if ((track == null) || !track.isDownloadable() || track.type.isLiveStream()) break;
				int requestCode = RequestCodes.next();
				// The cache service fires this PendingIntent when the download finishes, starting
				// playback of that track.
				PendingIntent playIntent = buildPlayIntent(this, playlist, position, track.title, requestCode);
				if (playIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// With the cache service bound, the call goes to it directly; otherwise an intent
				// starts the service with the same URI, auto-play flag and play intent.
				if (audioCacheService != null) {
					audioCacheService.download(track.uri, false, true, playIntent);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
					startService(downloadIntent);
				}
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22036");
				return true;
			}
			case 12: {
				if (playlist == null) break;
				AudioItem track = playlist.getItem(position);
				if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(track.uri, false);
						return true;
					}
					Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
				break;
			}
			case 13: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22036");
				return true;
			case 16:
				// Pause and stop act only when the service is playing this playlist and the row is
				// its current track; otherwise the case breaks and still returns true.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean rewound = false;
					// For the playing row, the player seeks to 0 and the saved progress is reset.
					// For any other row only the saved progress is reset, so it starts from the
					// beginning when played next.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19: {
				if (playlist == null) break;
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(track.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
					startService(deleteIntent);
					return true;
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
        }
		return true;
	}

	/**
	 * Builds a row's context menu, with group ids that onContextItemSelected decodes. Remote
	 * downloadable tracks not yet cached get download, cancel and stream entries. Cached, local or
	 * non-downloadable tracks get play and delete entries instead. Both branches offer pause, stop
	 * and rewind by the row's play state. Without the cache service only the share entry is added.
	 */
	@Override public void showContextMenu(ContextMenu menu, int position) {
    	if (playlist == null) return;
    	if (!playlist.isValidIndex(position)) return;
    	AudioItem item = playlist.getItem(position);
    	if (item != null) {
    		menu.setHeaderTitle(item.title);
    	} else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
    	if (audioCacheService != null) {
    		if ((item != null) && item.isDownloadable() && (!item.isLocalFile()) && (!audioCacheService.isCached(item.uri))) {
    	    	if (showDownloadOption) {
    	    		boolean canDownload = false;
    	    		if (audioCacheService != null) {
    	    			CacheState state = audioCacheService.getStatus(item.uri);
    	    			// Download is offered only when the entry is not already queued,
    	    			// downloading, downloaded or playing; download-and-play is also hidden
    	    			// while the track is streaming.
    	    			canDownload = (state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING);
    	    		}
					if (canDownload) {
						if (audioCacheService.getStatus(item.uri) != CacheState.STREAMING) {
    		    			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
    		    		menu.add(12, position, 0, R.string.audio_context_menu_download);
    		    	}
    		    }
    		    if ((audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheState.DOWNLOADING)) {
    		    	menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
    		    }
            	boolean canStream = false;
            	if (audioCacheService != null) {
            		CacheState state = audioCacheService.getStatus(item.uri);
            		// Stream is hidden while the entry is streaming, downloading, downloaded or
            		// playing.
            		canStream = (state != CacheState.STREAMING) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING);
				}
    			if (canStream) {
    			    menu.add(14, position, 0, R.string.audio_context_menu_stream);
    		    }
              	boolean current = false;
    		    if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) current = true;
				if (current && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
    			}
                // Rewind is offered when the playing row's position is past 0. For other rows it
                // is offered when the cache holds saved progress above 0.
                if (current && (audioService.isPlaying() || audioService.isPaused())) { 
    			    menu.add(17, position, 0, R.string.audio_context_menu_stop);
    			    if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
        	    		menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            		}
                } else {
					if (audioCacheService.getProgress(item.uri) > 0) menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
    		} else {
              	boolean current = false;
    		    if ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) current = true;
            	// In this branch the pause and stop entries depend on the playlist's stored player
            	// state rather than on the service's own state checks.
            	PlayerState state = playlist.playerState; 
				// Play is offered for every row except the current one while it is playing.
				if ((!current) || (state != PlayerState.Playing)) {
    			    menu.add(15, position, 0, R.string.audio_context_menu_play);
    		    } 
                if (current) {
    			    if ((state == PlayerState.Playing) || (state == PlayerState.Preparing)) {
    		        	menu.add(16, position, 0, R.string.audio_context_menu_pause);
    			    }
    			    if (state != PlayerState.Stopped) {
    		        	menu.add(17, position, 0, R.string.audio_context_menu_stop);
    		    	}
            		if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
	        	    	menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            		}
                } else {
					if (audioCacheService.getProgress(item.uri) > 0) menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (item != null) {
    			    if (audioCacheService.isCached(item.uri)) {
    		        	menu.add(19, position, 0, R.string.audio_context_menu_delete);
    			    }
                }
    		}
        }
    	if (shareEnabled) {
    		menu.add(4, position, 0, R.string.audio_context_menu_share);
    	}
	}
    
    /**
     * Options menu: goto current track, stop, repeat modes, refresh, share and preferences are
     * handled here, and other items go to the base class. The repeat items work only when a
     * playlist is loaded.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
			case R.id.goto_current_track:
		        if ((playlist != null) && (audioService != null)) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                	int curIndex = playlist.getCurrentIndex();
                    // The episode screen reads the playlist from the manager's static slot, so the
                    // playlist is stored there before the start; CLEAR_TOP reuses an episode
                    // screen already on the back stack.
                    if (playing && (curIndex != -1)) {
            			handled = true;
                        Intent trackIntent = new Intent(Podcast22036.this, Podcast22036_Episode.class);
            			trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			trackIntent.putExtra("TRACK_INDEX", curIndex);
            			Podcast22036_PlaylistManager.setCurrentPlaylist(playlist);
            			startActivity(trackIntent);
	                }
                }
				if (!handled) {
					// Any failure to open the current track ends with this toast, and the item
					// still counts as handled.
					Toast.makeText(Podcast22036.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
                }
        	    break;
			case R.id.stop:
            	if (audioService != null) {
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            	handled = true;
        	    break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
	            	handled = true;
				}
        	    break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
	            	handled = true;
				}
        	    break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
	            	handled = true;
				}
        	    break;
			case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
        	    break;
			}
			case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        	    break;
			}
			case R.id.refresh:
				// The list position is saved first, so updateAdapter can scroll back to it after
				// the expanded playlist arrives.
				savePlaylistPosition();
    	    	refreshPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast22036");
				Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
            	handled = true;
        	    break;
			case R.id.share:
				String msg = "";
				// Share text prefers the service's now-playing text plus the current item's URI;
				// without a service track it describes the playlist's current item, and the app
				// name is the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					String desc = audioService.getNowPlayingText();
					// The service's no_track text is not used as a description.
					if ((desc != null) && (desc.length() > 0) && (!desc.equals(getString(R.string.no_track)))) {
						msg = getString(R.string.listening_to, desc);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						if (msg.length() > 0) msg = msg + " ";
						msg = msg + current.uri;
					}
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					msg = describeTrack(playlist.getCurrentItem());
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
            	handled = true;
        	    break;
			case R.id.preferences:
				startActivity(new Intent(Podcast22036.this, PodcastPreferences.class));
            	handled = true;
        	    break;
        }
        if (handled) return true;
    	return super.onOptionsItemSelected(item);
    }

	@Override protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and player state even if the process is killed
        // after the screen leaves the foreground.
        savePlaylistPosition();
		retainingInstance = false;
    }
  
	/**
	 * Marks that the screen is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
	@Override protected void onResume() {
        super.onResume();
  	}
    
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Saved so that onCreate restores pendingTrackItem, which onPrepareDialog reads when the
		// progress dialog is prepared again.
		if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // nothing is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
            	trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", refreshingActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
  
	/**
	 * Reads the default play mode, binds the playback service, starts and binds the cache service,
	 * and registers the four local receivers. Each receiver is created only when its field is
	 * null, and onStop unregisters it and sets the field back to null, so each start and stop pair
	 * registers exactly once.
	 */
	@Override protected void onStart() {
        super.onStart();
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if (serviceBound == false) {
			if (serviceStarting == false) {
				serviceStarting = true;
            	// The playback service is only bound here with auto-create, not started; playTrack
            	// and the control buttons start it when playback begins.
            	Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            	intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            	bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			if (!cacheStarted) {
				cacheStarted = true;
				Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            	// The cache service is started as well as bound, so it keeps running after onStop
            	// unbinds it.
            	startService(intent);
            	bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
            }
        } else {
			// Already bound, so the cache files are reloaded to pick up changes made while this
			// screen was stopped.
			if (audioCacheService != null) {
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.setCurrent("Podcast22036_cache.dat");
			}
		}

		if (cacheReceiver == null) {
        	IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");            
			cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");            
			cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");            
			cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");            
        	cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        	}
		}

		if (audioServiceReceiver == null) {
        	IntentFilter playerFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");            
			playerFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");            
			playerFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");            
        	playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
        	}
		}
		
		if (ringtoneReceiver == null) {
        	IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");            
        	ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        	}
		}
		
		if (playlistReceiver == null) {
        	IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");            
			playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_SAVED");            
			playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");            
			playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.ERROR");            
        	playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        	}
		}
    }
              
   	/**
   	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   	 * status task, and unbinds both services. The adapter's cache tracker is removed before the
   	 * cache service is unbound, and requestSave gets the service reference before it is set to
   	 * null. Receivers are unregistered, cached views are dropped so they are looked up again, and
   	 * the refresh view is collapsed.
   	 */
   	@Override
   	protected void onStop() {
        super.onStop();
		if (playlistExpandable) {
			if (Podcast22036_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylistToFile();
			}
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
        	cacheStatusTask = null;
        }
    	if (serviceBound != false) {
			unbindService(playerConnection);
        	serviceBound = false;
			serviceStarting = false;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			((PlaylistAdapter)adapter).setCacheTracker(null);
		}
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
			unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
    }

    @Override
	protected void onDestroy() {
		// A running info fetch is cancelled so its callback does not post dialog work after the
		// screen is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

	/**
	 * For expandable playlists, the manager's last recorded status decides the reload: EXPANDED
	 * expands again from resources, SAVED reloads the file if it is under one day old, and any
	 * other status does nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshOnRestart();
			PlaylistStatus status = Podcast22036_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
        	} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
        	}
		}
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon, or removed when sharing is
		// hidden.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
        			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
    	}

		// The refresh item is kept only when a refresh is possible, and a refresh requested before
		// the menu existed is shown now that the item is available.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshingActive) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
    	}

    	return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
    /**
     * Expands the refresh item's action view. If the item does not exist yet, the request is
     * remembered in refreshingActive so that onCreateOptionsMenu can replay it.
     */
    private void showRefreshing() {
    	if (refreshMenuItem != null) {
    		refreshingActive = false;
    	    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
    		refreshingActive = true;
		}
    }

    /**
     * Collapses the refresh view and clears any remembered request, including when the item does
     * not exist.
     */
    private void hideRefreshing() {
    	if (refreshMenuItem != null) {
    	   	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	refreshingActive = false;
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	@Override protected void onToolbarSwatchReady(int color, int opacity) {
		// -1 is ignored, so the last valid colour is kept.
		if (color != -1) toolbarColorValue = color;
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Opens the episode screen for the tapped row after any interstitial ad finishes; negative
     * positions are ignored. The playlist goes through the manager's static slot, and CLEAR_TOP
     * reuses an existing episode screen.
     */
    @Override public void onItemClick(int position) {
        if (position < 0) return;
        Intent trackIntent = new Intent(Podcast22036.this, Podcast22036_Episode.class);
        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        trackIntent.putExtra("TRACK_INDEX", position);
        Podcast22036_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, trackIntent));
    }

    @Override public void onClick(View v) {
		if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service takes this screen's playlist before the play intent, and the
                        // index is the playlist's current one, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        startService(serviceIntent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22036");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service while it plays this playlist; otherwise
                    // only the local current index moves and the rows are redrawn, with no
                    // playback started.
                    if (isPlayingCurrentPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (resolveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                // Each tap moves the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS,
                // OFF and shows the matching message; with no playlist it starts from OFF.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
	}
}
