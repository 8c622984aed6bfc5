/*
 * Shows a playlist in a RecyclerView, plays a tapped row through MusicControls and opens a track
 * info dialog from a row's context menu. onCreate sends a load request unless one is already
 * loading or expanding. Between onStart and onStop a receiver listens for the manager's
 * broadcasts: NOT_LOADED starts an expansion, while LOADED and EXPANDED attach the adapter and
 * pass the list to the controls. Track info uses two dialogs. Dialog 3 is a cancelable progress
 * dialog whose onPrepareDialog starts one of three fetches, and the result callbacks then remove
 * it, fill the trackInfo fields and show dialog 2. The trackInfo fields, pendingTrack and
 * trackInfoTask are package-visible so the helper classes can share them with this screen.
 */
package com.mivorio.dev278432.app601131;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio playlist screen. Audio147114_PlaylistManager loads the list (expanding it from the resource
 * arrays when no saved copy is fresh), a tapped row plays through the bound AudioService, and the
 * track info dialog is filled by this screen's own callbacks, Audio147114_TrackInfoListener,
 * Audio147114_TrackMetadataCallback, ShowTrackInfoErrorRunnable and
 * Audio147114_UnableToGetTrackInfoRunnable.
 */
public class Audio147114 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private RecyclerView recyclerView;
    private Playlist playlist;
    private MusicControls controls;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private final Handler handler = new Handler();

    /**
     * Set to true just before dialog 2 is shown, and back to false by that dialog's dismiss
     * runnable.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    /**
     * Passed to the dialog's fill call; resetTrackInfoState sets it to 0 before each new display.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The track chosen from the context menu. onPrepareDialog reads it for dialog 3, and
     * clearTrackInfo and onDestroy null it.
     */
    AudioItem pendingTrack;
    /**
     * The fetch in progress. It is kept so that the progress dialog's cancel and onDestroy can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose info fetch failed, written by Audio147114_TrackInfoListener.
     */
    volatile String lastBadHtml;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio147114_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        controls.setColors(backgroundColor, textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart needs it to register the receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio147114_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The controls hand over the service's own instance of the list while it plays it.
        controls = new MusicControls(this, Audio147114_PlaylistManager.getActionPrefix(), new Runnable() {
            @Override
            public void run() {
                // Until this runs, playlist stays null, so showContextMenu adds no item and
                // onContextItemSelected passes the item to super.
                playlist = controls.getPlaylist();
                // The callback can arrive before the first playlist broadcast has created the
                // adapter; in that case only the field is updated.
                if (recyclerView.getAdapter() != null) {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            }
        });

        // A saved list younger than a day is loaded; otherwise the manager reports NOT_LOADED and
        // the list is expanded from the resource arrays.
        if (!Audio147114_PlaylistManager.isLoadingOrExpanding(this) && !Audio147114_PlaylistManager.isExpanding(this)) {
            Intent intent = Audio147114_PlaylistManager.createLoadIntent(this, "Audio147114_playlist.json");
            // DAY_IN_MILLIS is 86,400,000 ms, so a saved list older than 24 hours is not used.
            intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with controls.stop() in onStop.
        controls.start();
        String prefix = Audio147114_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is made on each start and stored, so onStop unregisters that same
        // instance.
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        controls.stop();
        // Broadcasts sent while the screen is stopped are not received.
        broadcastManager.unregisterReceiver(playlistReceiver);
    }

    @Override
    protected void onDestroy() {
        // Stops a fetch that is still running and drops the pending track before the activity is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        super.onDestroy();
    }

    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio147114/playlist_601131_278432_147114";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        // The built list becomes the manager's current playlist before the expand request is sent.
        Audio147114_PlaylistManager.setCurrentPlaylist(expander.build());
        // An explicit intent aimed at the manager service. The extras pass the four resource array
        // ids, and the file name is the same one onCreate asks to load.
        Intent intent = new Intent(Audio147114_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audio147114_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147114_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147114_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147114_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147114_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147114_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only three actions, so any other broadcast here is LOADED or
            // EXPANDED, and both show the current list.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
                return;
            }
            Playlist list = Audio147114_PlaylistManager.getCurrentPlaylist();
            if (list == null) {
                return;
            }
            // The adapter is created only once. Later broadcasts only hand the list to the
            // controls, whose callback then replaces the adapter's list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio147114.this, Audio147114.this, Audio147114.this,
                        list, null, R.layout.audio_list_row_audio147114));
            }
            controls.setPlaylist(list);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as -1, is ignored.
        if (position >= 0) {
            controls.play(position);
            Analytics.trackEventWithCategory("Audio", "Play", "Audio147114");
        }
    }

    /**
     * Group 6 is track info; the item id carries the track index.
     */
    @Override
    public final void showContextMenu(ContextMenu menu, int trackIndex) {
        // No menu is built when there is no playlist or no item at that index.
        AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // The item id carries the index, and onContextItemSelected reads it back with
            // getItemId.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from any other group, or items selected while there is no playlist, get the
        // default handling.
        if ((item.getGroupId() != 6) || (playlist == null)) {
            return super.onContextItemSelected(item);
        }
        // onPrepareDialog for dialog 3 reads pendingTrack, so it is set before showDialog.
        pendingTrack = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    /**
     * False for a null URI. True when the URI differs from the last one that failed.
     */
    private boolean isNewHtml(String uri) {
        // Example: lastBadHtml starts as null, so any non-null uri counts as new. Once onError has
        // stored uri U, isNewHtml(U) returns false, while every other uri still returns true.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // Cancel acts only while a task exists. It then clears the state and removes dialog 3,
            // so the next showDialog(3) creates and prepares the dialog again.
            return TrackInfoDialogs.progress(this, new Runnable() {
                @Override
                public void run() {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        clearTrackInfo(Audio147114.this);
                        removeDialog(3);
                    }
                }
            });
        } else if (id == 2) {
            // Kept in a field so updateTrackInfoViews can refill the view. It is only inflated
            // when dialog 2 is created.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The third field of this screen is the genre.
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
            return TrackInfoDialogs.info(this, trackInfoView, new Runnable() {
                @Override
                public void run() {
                    trackInfoShowing = false;
                }
            });
        }
        // Ids other than 2 and 3 go to the default handling.
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the fetch for pendingTrack: a live stream's 7.html figures (skipped for the
     * last URL that failed), else the file's tags, through this screen's four callbacks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs on every showDialog, so dialog 2 is refilled each time it is shown and dialog
        // 3 starts a new fetch each time.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews(this);
            return;
        }
        if (id != 3) {
            return;
        }
        // Copied into a final local so the inner listener keeps this track even after
        // clearTrackInfo nulls the field.
        final AudioItem track = pendingTrack;
        if (track == null) {
            // The toast runnable is posted so that dialog 3 has finished showing before the
            // runnable removes it.
            handler.post(new Audio147114_UnableToGetTrackInfoRunnable(this));
            Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
        } else if (track.type.isLiveStream()) {
            // A fetch starts only when the stream's uri is not the last one that failed.
            if (isNewHtml(track.uri)) {
                final Audio147114_TrackInfoListener listener = new Audio147114_TrackInfoListener(this, track);
                ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata) {
                        // For null metadata, onError with code -1 stores the uri in lastBadHtml.
                        // The empty metadata then shows only the title and description, and
                        // handleTrackInfo logs "Invalid 7.html" because isNewHtml now returns
                        // false for that uri.
                        if (metadata != null) {
                            listener.onSuccess(metadata);
                        } else {
                            listener.onError(track.uri, -1);
                            handleTrackInfo(Audio147114.this, track, StreamMetadata.empty());
                        }
                    }
                });
                // Stored before execute so that cancel and onDestroy can reach the task.
                trackInfoTask = task;
                task.execute(track.uri);
            } else {
                // Posted, so dialog 3 is showing before it is removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleTrackInfo(Audio147114.this, track, StreamMetadata.empty());
                    }
                });
            }
        } else if (track.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio147114_TrackMetadataCallback(this, track));
            trackInfoTask = task;
            try {
                String folder = playlist.assetFolder;
                task.execute(getAssets().openFd(((folder != null) && !folder.isEmpty()) ? folder + "/" + track.uri : track.uri));
            } catch (IOException e) {
                clearTrackInfo(this);
                handler.post(new ShowTrackInfoErrorRunnable(this, track));
            }
        } else {
            // Any track that is neither a live stream nor an asset is fetched by its uri.
            UrlTrackInfoTask task = new UrlTrackInfoTask(new Audio147114_TrackMetadataCallback(this, track));
            trackInfoTask = task;
            task.execute(track.uri);
        }
    }

    /**
     * Every result path calls this before showing dialog 2, so a later cancel from dialog 3 finds
     * no task and does nothing.
     */
    static void clearTrackInfo(Audio147114 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    static void resetTrackInfoState(Audio147114 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's info: its figures, and the song title under the track's, unless the
     * metadata is the empty one.
     */
    static void handleTrackInfo(Audio147114 owner, AudioItem item, StreamMetadata metadata) {
        // The steps run in order: remove the progress dialog, clear the fetch, fill the fields,
        // then show dialog 2.
        owner.removeDialog(3);
        clearTrackInfo(owner);
        // Figures are shown only for non-null metadata that is not the same instance
        // StreamMetadata.empty() returns.
        boolean figures = (metadata != null) && (metadata != StreamMetadata.empty());
        owner.trackInfoTitle = figures ? TrackInfoDialogs.streamTitle(item.title, metadata) : item.title;
        // The comment field carries the stream figures, which the dialog shows in the fourth
        // place.
        owner.trackInfoComment = figures ? TrackInfoDialogs.streamFigures(owner, metadata) : "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoDescription = item.description;
        resetTrackInfoState(owner);
        updateTrackInfoViews(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
        // The label depends on whether the uri matches the last failed one, so after an onError
        // this logs "Invalid 7.html".
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", owner.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
    }

    /**
     * Fills the info dialog's views from the trackInfo fields; an empty field hides its heading,
     * line and text. The genre takes the third place, the stream figures (comment) the fourth.
     */
    static void updateTrackInfoViews(Audio147114 owner) {
        // trackInfoView stays null until dialog 2 has been created once. Until then the fields are
        // only stored, and onPrepareDialog for dialog 2 fills the views later.
        if (owner.trackInfoView != null) {
            TrackInfoDialogs.fill(owner.trackInfoView, owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum,
                    owner.trackInfoGenre, owner.trackInfoComment, owner.trackInfoDescription, owner.trackInfoScrollY);
        }
    }
}
