/*
 * Runs one audio playlist screen, from loading the list to showing a track's info. onCreate asks
 * the playlist manager service for the saved list, onStart registers a receiver for its
 * broadcasts, and the receiver either starts an expansion or hands the finished list to the
 * adapter and the music controls; onStop unregisters it, so the two must stay paired. The playlist
 * field follows only what the controls report back. Choosing track info from a row's menu stores
 * pendingTrack and opens dialog 3, whose preparation starts a fetch kept in trackInfoTask. The
 * result callbacks close dialog 3, clear that state, fill the trackInfo fields and open dialog 2.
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

import java.io.IOException;

/**
 * Audio playlist screen. Audio147106_PlaylistManager loads the list (expanding it from the resource
 * arrays when no saved copy is fresh), a tapped row plays through the bound AudioService, and the
 * track info dialog is filled by this screen's own callbacks, Audio147106_TrackInfoResultListener,
 * Audio147106_TrackInfoMetadataCallback, ShowTrackInfoFallbackRunnable and ShowUnableToGetInfoRunnable.
 */
public class Audio147106 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private RecyclerView recyclerView;
    /**
     * Assigned only from the controls' callback in onCreate; while it is null the context menu
     * adds nothing and a selected menu item goes to the default handling.
     */
    private Playlist playlist;
    private MusicControls controls;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the activity on the main thread, so posted runnables run there after the
     * current dialog call has returned.
     */
    private final Handler handler = new Handler();

    /**
     * True from the moment dialog 2 is shown until the runnable given to that dialog runs.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields are what refreshTrackInfoLayout writes into dialog 2; showTrackInfo and
     * the metadata callback overwrite all six text fields before showing it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll position handed to the info view; prepareTrackInfoDialog sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated when dialog 2 is created and null until then, which makes refreshTrackInfoLayout do
     * nothing.
     */
    private View trackInfoView;
    /**
     * Track chosen from the context menu, read when dialog 3 is prepared; cleared together with
     * trackInfoTask once a result is handled or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch, kept so the progress dialog's cancel action and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose info fetch failed, written by Audio147106_TrackInfoResultListener.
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
        return getString(R.string.Audio147106_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Uses controls, so it relies on onCreate having created them already.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        controls.setColors(backgroundColor, textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio147106_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The controls hand over the service's own instance of the list while it plays it.
        controls = new MusicControls(this, Audio147106_PlaylistManager.getActionPrefix(), new Runnable() {
            @Override
            public void run() {
                // The screen adopts whatever list the controls report, and passes it to the
                // adapter only once the receiver has created one.
                playlist = controls.getPlaylist();
                if (recyclerView.getAdapter() != null) {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            }
        });

        // A saved list younger than a day is loaded; otherwise the manager reports NOT_LOADED and
        // the list is expanded from the resource arrays.
        if (!Audio147106_PlaylistManager.isLoadingOrExpanding(this)) {
            // The load reads the file named here, and expandPlaylist saves to the same name, so a
            // list expanded once can be loaded on a later visit.
            Intent intent = Audio147106_PlaylistManager.createLoadIntent(this, "Audio147106_playlist.json");
            intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        controls.start();
        String prefix = Audio147106_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is made on each onStart and unregistered in onStop; an onStart without a
        // matching onStop would leave the previous receiver registered.
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        controls.stop();
        broadcastManager.unregisterReceiver(playlistReceiver);
    }

    @Override
    protected void onDestroy() {
        // Stops an unfinished fetch before the activity goes; pendingTrack is dropped too, since
        // no dialog will read it any more.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        super.onDestroy();
    }

    /**
     * Starts a fresh expansion: a new playlist from the expander is made the manager's current
     * list first, then the manager is sent the four resource arrays, the file name and the request
     * to save afterwards.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio147106/playlist_601131_278432_147106";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        Audio147106_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(Audio147106_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audio147106_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147106_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147106_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147106_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147106_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147106_playlist.json");
        // Saving under the same file name the load intent uses means the next visit within a day
        // gets LOADED instead of NOT_LOADED.
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Handles the manager's three broadcasts while the screen is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no fresh saved copy, so expansion starts here and the screen waits
            // for a later broadcast to show the list.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
                return;
            }
            // LOADED and EXPANDED both read the manager's current list rather than anything
            // carried in the intent; a null list is ignored.
            Playlist list = Audio147106_PlaylistManager.getCurrentPlaylist();
            if (list == null) {
                return;
            }
            // The adapter is created once, with this screen as context, click listener and menu
            // listener; later broadcasts only pass the list on to the controls.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio147106.this, Audio147106.this, Audio147106.this,
                        list, null, R.layout.audio_list_row_audio147106));
            }
            controls.setPlaylist(list);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            controls.play(position);
            Analytics.trackEventWithCategory("Audio", "Play", "Audio147106");
        }
    }

    /**
     * Group 6 is track info; the item id carries the track index.
     */
    @Override
    public final void showContextMenu(ContextMenu menu, int trackIndex) {
        // No header or item is added when there is no playlist yet or the index gives no item, so
        // the menu stays empty.
        AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if ((item.getGroupId() != 6) || (playlist == null)) {
            return super.onContextItemSelected(item);
        }
        // onPrepareDialog for dialog 3 reads pendingTrack, so it is set before showDialog.
        pendingTrack = playlist.getItem(item.getItemId());
        // If getItem gave null, dialog 3 still opens and its preparation posts
        // ShowUnableToGetInfoRunnable.
        showDialog(3);
        return true;
    }

    /**
     * False for a null URI. True when the URI differs from the last one that failed.
     */
    private boolean isNewHtml(String uri) {
        // lastBadHtml starts null, so any non-null URI counts as new until a failure is stored;
        // once a stream's URI is stored, asking again for that same URI gives false.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog; its runnable cancels the fetch, clears the pending
        // state and removes the dialog, and does nothing if no fetch was started.
        if (id == 3) {
            return TrackInfoDialogs.progress(this, new Runnable() {
                @Override
                public void run() {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        clearTrackInfoLoading();
                        removeDialog(3);
                    }
                }
            });
        } else if (id == 2) {
            // Kept in a field so refreshTrackInfoLayout can fill the same view each time dialog 2
            // is prepared.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return TrackInfoDialogs.info(this, trackInfoView, new Runnable() {
                @Override
                public void run() {
                    // Clears the flag that the display paths set when they open dialog 2.
                    showingTrackInfo = false;
                }
            });
        }
        // Activity's default returns null for ids it does not know.
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the fetch for pendingTrack: a live stream's 7.html figures (skipped for the
     * last URL that failed), else the file's tags. The callbacks are this screen's four track info classes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every showing, since the trackInfo fields change from track to
        // track.
        if (id == 2) {
            refreshTrackInfoLayout();
            return;
        }
        if (id != 3) {
            return;
        }
        // Copied into a final local so the callbacks below keep this track after pendingTrack has
        // been cleared.
        final AudioItem track = pendingTrack;
        // Posted so the runnable runs after dialog 3 has been shown and can remove it.
        if (track == null) {
            handler.post(new ShowUnableToGetInfoRunnable(this));
            Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
        } else if (track.type.isLiveStream()) {
            // Only a URI not stored as failed gets a new fetch; a known bad one goes straight to
            // the display without figures.
            if (isNewHtml(track.uri)) {
                final Audio147106_TrackInfoResultListener listener = new Audio147106_TrackInfoResultListener(this, track);
                ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata) {
                        // A null result stores this URI through onError with code -1, which
                        // Audio147106_TrackInfoResultListener keeps in lastBadHtml, then shows the
                        // stream without figures; the next request for the same URI skips the
                        // fetch.
                        if (metadata != null) {
                            listener.onResult(metadata);
                        } else {
                            listener.onError(track.uri, -1);
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    }
                });
                // Stored before execute, so the progress dialog and onDestroy can cancel it.
                trackInfoTask = task;
                task.execute(track.uri);
            } else {
                // Posted, so dialog 3 is showing before it is removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                });
            }
        } else if (track.isAsset()) {
            // Asset tracks are read through a file descriptor; assets and URLs share the same
            // metadata callback class.
            AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio147106_TrackInfoMetadataCallback(this, track));
            trackInfoTask = task;
            try {
                String folder = playlist.assetFolder;
                // The playlist's asset folder is prefixed when set: folder "music" and URI "a.mp3"
                // open "music/a.mp3", while a null or empty folder opens "a.mp3".
                task.execute(getAssets().openFd(((folder != null) && !folder.isEmpty()) ? folder + "/" + track.uri : track.uri));
            } catch (IOException e) {
                // openFd failed, so the stored task never ran; the state is cleared and the
                // fallback runnable is posted to show the item without tags.
                clearTrackInfoLoading();
                handler.post(new ShowTrackInfoFallbackRunnable(this, track));
            }
        } else {
            // Any other track is read from its URI.
            UrlTrackInfoTask task = new UrlTrackInfoTask(new Audio147106_TrackInfoMetadataCallback(this, track));
            trackInfoTask = task;
            task.execute(track.uri);
        }
    }

    /**
     * Drops the fetch and the chosen track without cancelling anything; callers use it once a
     * result has come in, or after cancelling the task themselves.
     */
    void clearTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's info: its figures, and the song title under the track's, unless the
     * metadata is the empty one.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        removeDialog(3);
        clearTrackInfoLoading();
        // Compared by reference with the object StreamMetadata.empty() returns, so null and that
        // object both give the plain title and no figures.
        boolean figures = (metadata != null) && (metadata != StreamMetadata.empty());
        trackInfoTitle = figures ? TrackInfoDialogs.streamTitle(item.title, metadata) : item.title;
        trackInfoShoutcast = figures ? TrackInfoDialogs.streamFigures(this, metadata) : "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // The scroll reset comes before the refresh, so the info opens at the top.
        prepareTrackInfoDialog();
        refreshTrackInfoLayout();
        showingTrackInfo = true;
        showDialog(2);
        // The label is chosen after any failure was stored: on the null-result path lastBadHtml
        // already holds this URI, so "Invalid 7.html" is logged.
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
    }

    /**
     * Fills the info dialog's views from the trackInfo fields; an empty field hides its heading,
     * line and text.
     */
    void refreshTrackInfoLayout() {
        // Before dialog 2 exists there is no view to fill; onPrepareDialog for dialog 2 fills it
        // once it has been created.
        if (trackInfoView != null) {
            TrackInfoDialogs.fill(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                    trackInfoYear, trackInfoShoutcast, trackInfoDescription, trackInfoScrollY);
        }
    }
}
