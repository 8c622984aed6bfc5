/*
 * Lists radio tracks, plays a tapped one through MusicControls, and shows a track info dialog on
 * request. onCreate asks Radio170926_PlaylistManager to load the saved list and builds the
 * controls; from onStart to onStop the controls run and a receiver turns manager broadcasts into
 * an expansion request or a list for the adapter and the controls. The playlist field is set only
 * by the controls' callback, so the context menu and info dialog use the list the controls report.
 * A context-menu choice sets pendingTrack and shows dialog 3, which starts one fetch; live stream
 * results fill the trackInfo fields through showTrackInfo before dialog 2 shows.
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
 * Radio playlist screen. Radio170926_PlaylistManager loads the list (expanding it from the resource
 * arrays when no saved copy is fresh), a tapped row plays through the bound AudioService, and the
 * track info dialog is filled by this screen's own callbacks, Radio170926$15 to $18.
 */
public class Radio170926 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One static checker serves every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private RecyclerView recyclerView;
    /**
     * Written only by the controls' callback, so it stays null until the controls report a list.
     */
    private Playlist playlist;
    /**
     * Built in onCreate, and started and stopped with the screen.
     */
    private MusicControls controls;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Bound to the thread that creates the activity; onPrepareDialog posts dialog work to it.
     */
    private final Handler handler = new Handler();

    /**
     * True from showTrackInfo until the info dialog's runnable clears it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set to 0 by prepareTrackInfoDialog before each new info dialog.
     */
    int trackInfoScrollY;
    /**
     * Null until dialog 2 is first created.
     */
    private View trackInfoView;
    /**
     * Set by onContextItemSelected and cleared by resetTrackInfoState and onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * Kept so dialog 3's cancel action and onDestroy can cancel the running fetch.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose info fetch failed, written by Radio170926$15.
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
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio170926_activity_title);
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio170926_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The controls hand over the service's own instance of the list while it plays it.
        controls = new MusicControls(this, Radio170926_PlaylistManager.getActionPrefix(), new Runnable() {
            @Override
            public void run() {
                playlist = controls.getPlaylist();
                // Before the first list broadcast there is no adapter, so only one that already
                // exists is updated here.
                if (recyclerView.getAdapter() != null) {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            }
        });

        // A saved list younger than a day is loaded; otherwise the manager reports NOT_LOADED and
        // the list is expanded from the resource arrays.
        if (!Radio170926_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent intent = Radio170926_PlaylistManager.createLoadIntent(this, "Radio170926_playlist.json");
            // The limit is in milliseconds; DAY_IN_MILLIS is 86,400,000.
            intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The controls run over the same span as the list receiver, from onStart to onStop.
        controls.start();
        String prefix = Radio170926_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        // The receiver is made anew each start and matches only actions with this manager's
        // prefix.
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
        // The fetch is cancelled with interruption and its reference dropped before the activity
        // goes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        super.onDestroy();
    }

    /**
     * Builds a list under a fixed cache key, shares it through the manager, then asks the manager
     * service to fill it from the four resource arrays and save it under the file name onCreate
     * loads from.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Radio170926/playlist_601131_278432_170926";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // This screen names itself as owner, unlike the podcast screen, which names its episode
        // screen.
        expander.ownerClassName = getClass().getName();
        Radio170926_PlaylistManager.setSharedPlaylist(expander.build());
        Intent intent = new Intent(Radio170926_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Radio170926_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Radio170926_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio170926_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio170926_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio170926_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Radio170926_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED starts an expansion; LOADED and EXPANDED read the shared list.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
                return;
            }
            Playlist list = Radio170926_PlaylistManager.getSharedPlaylist();
            if (list == null) {
                return;
            }
            // The adapter is built once, from the first list; after that only the controls are
            // given the list here, and the adapter is updated by the controls' callback.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Radio170926.this, Radio170926.this, Radio170926.this,
                        list, null, R.layout.audio_list_row_radio170926));
            }
            controls.setPlaylist(list);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; no playlist check is made before the controls are asked
        // to play.
        if (position >= 0) {
            controls.play(position);
            Analytics.trackEventWithCategory("Radio", "Play", "Radio170926");
        }
    }

    /**
     * Group 6 is track info; the item id carries the track index.
     */
    @Override
    public final void showContextMenu(ContextMenu menu, int trackIndex) {
        // No header or entry is added without a list or an item at the index.
        AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Other groups, or any choice made while the controls have reported no list, fall through
        // to the default handling.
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
        // With lastBadHtml "x", uri "x" gives false and "y" gives true; a null lastBadHtml makes
        // any non-null uri new.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            return TrackInfoDialogs.progress(this, new Runnable() {
                @Override
                public void run() {
                    // After showTrackInfo has cleared the task, the cancel does nothing; otherwise
                    // it cancels, clears state and closes dialog 3.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        resetTrackInfoState(Radio170926.this);
                        removeDialog(3);
                    }
                }
            });
        } else if (id == 2) {
            // Kept so each showing of dialog 2 refills the same view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return TrackInfoDialogs.info(this, trackInfoView, new Runnable() {
                @Override
                public void run() {
                    showingTrackInfo = false;
                }
            });
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the fetch for pendingTrack: a live stream's 7.html figures (skipped for the
     * last URL that failed), else the file's tags. The callbacks are Radio170926$15 to $18.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 copies the trackInfo fields into its views each time it shows.
        if (id == 2) {
            updateTrackInfoDisplay(this);
            return;
        }
        if (id != 3) {
            return;
        }
        // A final local keeps this track for the listeners after pendingTrack is cleared.
        final AudioItem track = pendingTrack;
        if (track == null) {
            // Posted so it runs after dialog 3 is showing.
            handler.post(new Radio170926$18(this));
            Analytics.trackEasyEventWithCategory("Radio", "Show Track Info", "Error (AudioItem null)");
        } else if (track.type.isLiveStream()) {
            if (isNewHtml(track.uri)) {
                final Radio170926$15 listener = new Radio170926$15(this, track);
                ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata) {
                        // On null, the URL is passed to the listener with -1 and the dialog still
                        // shows, using the empty metadata, so no figures appear.
                        if (metadata != null) {
                            listener.onResult(metadata);
                        } else {
                            listener.onParseOutput(track.uri, -1);
                            showTrackInfo(Radio170926.this, track, StreamMetadata.empty());
                        }
                    }
                });
                // Stored before execute so dialog 3's cancel can reach it.
                trackInfoTask = task;
                task.execute(track.uri);
            } else {
                // Posted, so dialog 3 is showing before it is removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTrackInfo(Radio170926.this, track, StreamMetadata.empty());
                    }
                });
            }
        } else if (track.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio170926$16(this, track));
            trackInfoTask = task;
            try {
                // With folder "radio" and uri "a.mp3" the asset opened is "radio/a.mp3"; without a
                // folder it is "a.mp3".
                String folder = playlist.assetFolder;
                task.execute(getAssets().openFd(((folder != null) && !folder.isEmpty()) ? folder + "/" + track.uri : track.uri));
            } catch (IOException e) {
                // openFd threw, so no task runs: state is cleared and the error callback posted.
                resetTrackInfoState(this);
                handler.post(new Radio170926$17(this, track));
            }
        } else {
            // Any other track is read from its URI, using the same callback class as assets.
            UrlTrackInfoTask task = new UrlTrackInfoTask(new Radio170926$16(this, track));
            trackInfoTask = task;
            task.execute(track.uri);
        }
    }

    /**
     * Clears the task and track without cancelling anything.
     */
    static void resetTrackInfoState(Radio170926 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    static void prepareTrackInfoDialog(Radio170926 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's info: its figures, and the song title under the track's, unless the
     * metadata is the empty one.
     */
    static void showTrackInfo(Radio170926 owner, AudioItem item, StreamMetadata metadata) {
        // Closing dialog 3 and clearing state first leaves its cancel action with no task to act
        // on.
        owner.removeDialog(3);
        resetTrackInfoState(owner);
        // A reference check: only null or the object StreamMetadata.empty() returns leaves the
        // figures out.
        boolean figures = (metadata != null) && (metadata != StreamMetadata.empty());
        owner.trackInfoTitle = figures ? TrackInfoDialogs.streamTitle(item.title, metadata) : item.title;
        owner.trackInfoShoutcast = figures ? TrackInfoDialogs.streamFigures(owner, metadata) : "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = item.description;
        // Scroll reset before filling, so the dialog starts at the top.
        prepareTrackInfoDialog(owner);
        updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label reflects whether item.uri is recorded as failed at this moment; a null uri
        // gives Invalid.
        Analytics.trackEasyEventWithCategory("Radio", "Show Track Info", owner.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
    }

    /**
     * Fills the info dialog's views from the trackInfo fields; an empty field hides its heading,
     * line and text.
     */
    static void updateTrackInfoDisplay(Radio170926 owner) {
        // The view exists only after dialog 2 is first created; until then onPrepareDialog does
        // the filling.
        if (owner.trackInfoView != null) {
            TrackInfoDialogs.fill(owner.trackInfoView, owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum,
                    owner.trackInfoYear, owner.trackInfoShoutcast, owner.trackInfoDescription, owner.trackInfoScrollY);
        }
    }
}
