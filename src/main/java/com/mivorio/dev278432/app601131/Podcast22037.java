/*
 * Lists one podcast feed's episodes and shows track info for a chosen episode, where the info
 * dialog's third field holds a genre. onCreate asks Podcast22037_PlaylistManager's service to load
 * the saved list, and the receiver active between onStart and onStop either starts an expand or
 * binds the manager's current playlist to the RecyclerView. A context menu choice sets
 * pendingTrack and opens progress dialog 3. Its onPrepareDialog starts a TrackInfoTask whose
 * results remove dialog 3 and open info dialog 2. The static helpers take the activity as owner
 * and write its package-private trackInfo fields, pendingTrack and trackInfoTask, which the
 * Podcast22037$ classes share.
 */
package com.mivorio.dev278432.app601131;

import android.app.Dialog;
import android.app.PendingIntent;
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
 * Podcast list screen. Podcast22037_PlaylistManager loads the feed's episodes (expanding the feed
 * when no saved copy is fresh), a tapped row opens Podcast22037_Episode, and the track info dialog
 * is filled by this screen's own callbacks, Podcast22037$15 to $18.
 */
public class Podcast22037 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen uses one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private RecyclerView recyclerView;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Bound to the main thread, where the activity is created; runnables posted here run after the
     * current dialog callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * True while the info dialog shows.
     */
    boolean trackInfoAvailable;
    /**
     * Text for the info dialog. showTrackInfo assigns every string here before showing dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * updateTrackInfoDisplay does not pass this field to the dialog; trackInfoGenre fills that
     * slot instead.
     */
    String trackInfoYear;
    /**
     * Passed to TrackInfoDialogs.fill in the place the year would take, under the heading
     * onCreateDialog(2) renames.
     */
    String trackInfoGenre;
    /**
     * Cleared by resetTrackInfoState; only showTrackInfo can set non-empty text here.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Only prepareTrackInfoDialog writes it, and always with 0.
     */
    int trackInfoScrollY;
    /**
     * Null until dialog 2 is first created; updateTrackInfoDisplay skips the fill until then.
     */
    private View trackInfoView;
    /**
     * Written by onContextItemSelected, read once by onPrepareDialog(3), and nulled by
     * resetTrackInfoState and onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * Held so the progress dialog's cancel action and onDestroy can stop the fetch;
     * resetTrackInfoState drops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose info fetch failed, written by Podcast22037$15.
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
        // The same "Podcast" string is the category of the track info analytics events.
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22037_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onStart registers the receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast22037_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter is added by the first LOADED or EXPANDED broadcast.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A saved list younger than a day is loaded; otherwise the manager reports NOT_LOADED and
        // the feed is expanded.
        if (!Podcast22037_PlaylistManager.isLoadingOrExpanding(this)) {
            // The outcome arrives as a broadcast to the receiver registered in onStart.
            Intent intent = Podcast22037_PlaylistManager.buildLoadIntent(this, "Podcast22037_playlist.json");
            // This key is written as a literal string, as are the expand extras below.
            intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        String prefix = Podcast22037_PlaylistManager.getActionPrefix();
        // Actions carry the manager's prefix, so only this manager's broadcasts match.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on each start and unregistered in onStop, so broadcasts are handled only
        // while the screen is started.
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(playlistReceiver);
    }

    @Override
    protected void onDestroy() {
        // Cancels a fetch still in progress and releases the pending track when the screen is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        super.onDestroy();
    }

    /**
     * Makes the expander's playlist the manager's current one, then asks the service to expand the
     * four resource arrays, with the file name that onCreate and buildPlayIntent load.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Podcast22037/podcast_playlist_601131_278432_22037";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22037_Episode";
        Podcast22037_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(Podcast22037_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Podcast22037_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22037_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22037_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22037_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22037_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22037_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the suffix is checked because the filter already matched the prefix.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
                return;
            }
            // Before this assignment playlist is null, and clicks and context menus do nothing.
            playlist = Podcast22037_PlaylistManager.getCurrentPlaylist();
            if (playlist == null) {
                return;
            }
            // The first result builds the adapter; later ones pass the new list to it.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Podcast22037.this, Podcast22037.this, Podcast22037.this,
                        playlist, null, R.layout.podcast_list_row_podcast22037));
            } else {
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    /**
     * Opens the episode screen at the tapped row, after any interstitial ad; the episode reads the
     * list from the manager.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, e.g. -1, and taps before a list exists are dropped.
        if ((position < 0) || (playlist == null)) {
            return;
        }
        Intent intent = new Intent(this, Podcast22037_Episode.class);
        // An episode screen already in the task is reused and the activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast22037_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
    }

    /**
     * The PendingIntent the cache service fires when an episode's download is done: AudioService's
     * PLAY for the index, as player type 2, with the playlist id, this manager's action prefix, the
     * title when not empty, and a PendingIntent that reloads the saved list.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        // Without a playlist the PLAYLIST_ID extra is left out.
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Podcast22037_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
        }
        Intent loadIntent = Podcast22037_PlaylistManager.buildLoadIntent(context, "Podcast22037_playlist.json");
        // This nested PendingIntent's request code comes from RequestCodes.next(), not from
        // requestCode.
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        // Flags 0 return any existing PendingIntent with the same requestCode and an equal intent
        // unchanged; extras are not compared, so only the requestCode separates two calls that
        // differ in index or title.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Group 6 is track info; the item id carries the episode's index.
     */
    @Override
    public final void showContextMenu(ContextMenu menu, int trackIndex) {
        // No list, or no item at that index, adds nothing to the menu.
        AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Group 6, item id trackIndex, order 0. For example, row 2 gives item id 2, which
            // onContextItemSelected looks up again.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Anything outside group 6, or a selection made with no list, is handled by the
        // superclass.
        if ((item.getGroupId() != 6) || (playlist == null)) {
            return super.onContextItemSelected(item);
        }
        // onPrepareDialog for dialog 3 reads pendingTrack, so it is set before showDialog.
        pendingTrack = playlist.getItem(item.getItemId());
        // onCreateDialog(3) runs only the first time; onPrepareDialog(3) runs on every call and
        // starts the fetch.
        showDialog(3);
        return true;
    }

    /**
     * False for a null URI. True when the URI differs from the last one that failed.
     */
    private boolean isNewHtml(String uri) {
        // With lastBadHtml still null, any non-null URI is new. Once a URL has been stored there,
        // it reads as not new until another URL replaces it.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // The cancel runnable does nothing once the task reference is cleared. Otherwise it
            // resets state and removes dialog 3, so the next request rebuilds it.
            return TrackInfoDialogs.progress(this, new Runnable() {
                @Override
                public void run() {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        // Runs after cancel, because resetting drops the task reference.
                        resetTrackInfoState(Podcast22037.this);
                        removeDialog(3);
                    }
                }
            });
        } else if (id == 2) {
            // Inflated only on the first creation of dialog 2 and reused by
            // updateTrackInfoDisplay.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The third field of this screen is the genre.
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
            return TrackInfoDialogs.info(this, trackInfoView, new Runnable() {
                @Override
                public void run() {
                    // The runnable handed to TrackInfoDialogs.info clears the flag.
                    trackInfoAvailable = false;
                }
            });
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the fetch for pendingTrack: a live stream's 7.html figures (skipped for the
     * last URL that failed), else the file's tags. The callbacks are Podcast22037$15 to $18.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoDisplay(this);
            return;
        }
        if (id != 3) {
            return;
        }
        // A final copy for the anonymous classes, since resetTrackInfoState later nulls
        // pendingTrack.
        final AudioItem track = pendingTrack;
        if (track == null) {
            // Posted so the progress dialog is showing before Podcast22037$18 runs.
            handler.post(new Podcast22037$18(this));
            Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
        } else if (track.type.isLiveStream()) {
            // A URI equal to lastBadHtml skips the fetch and shows the dialog without figures.
            if (isNewHtml(track.uri)) {
                final Podcast22037$15 listener = new Podcast22037$15(this, track);
                ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata) {
                        if (metadata != null) {
                            listener.onTrackInfo(metadata);
                        } else {
                            // A null result reports status -1 for the URI and then shows the
                            // dialog without figures; the analytics label in showTrackInfo
                            // reflects lastBadHtml as it stands afterwards.
                            listener.onStatus(track.uri, -1);
                            showTrackInfo(Podcast22037.this, track, StreamMetadata.empty());
                        }
                    }
                });
                // Assigned before execute so the cancel action can reach the running task.
                trackInfoTask = task;
                task.execute(track.uri);
            } else {
                // Posted, so dialog 3 is showing before it is removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTrackInfo(Podcast22037.this, track, StreamMetadata.empty());
                    }
                });
            }
        } else if (track.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(new Podcast22037$16(this, track));
            trackInfoTask = task;
            try {
                String folder = playlist.assetFolder;
                // With assetFolder "audio" and uri "a.mp3" this opens "audio/a.mp3"; a null or
                // empty folder opens uri as given.
                task.execute(getAssets().openFd(((folder != null) && !folder.isEmpty()) ? folder + "/" + track.uri : track.uri));
            } catch (IOException e) {
                // openFd failed, so no task runs. State is reset and Podcast22037$17 is posted, as
                // the other paths post their results.
                resetTrackInfoState(this);
                handler.post(new Podcast22037$17(this, track));
            }
        } else {
            // Other URIs read tags from the URL and report to the same callback class as the asset
            // path.
            UrlTrackInfoTask task = new UrlTrackInfoTask(new Podcast22037$16(this, track));
            trackInfoTask = task;
            task.execute(track.uri);
        }
    }

    /**
     * Also blanks the stream figures: only showTrackInfo fills them, and this screen's other
     * callbacks do not touch them.
     */
    static void resetTrackInfoState(Podcast22037 owner) {
        // Runs before every info dialog and on cancel, so a later showDialog(3) never sees an old
        // task or track.
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoShoutcast = "";
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    static void prepareTrackInfoDialog(Podcast22037 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's info: its figures, and the song title under the track's, unless the
     * metadata is the empty one.
     */
    static void showTrackInfo(Podcast22037 owner, AudioItem item, StreamMetadata metadata) {
        owner.removeDialog(3);
        // removeDialog(3) comes first, so the next track info request builds a new progress
        // dialog.
        resetTrackInfoState(owner);
        // The empty case is found by reference comparison with StreamMetadata.empty().
        boolean figures = (metadata != null) && (metadata != StreamMetadata.empty());
        owner.trackInfoTitle = figures ? TrackInfoDialogs.streamTitle(item.title, metadata) : item.title;
        owner.trackInfoShoutcast = figures ? TrackInfoDialogs.streamFigures(owner, metadata) : "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        // The genre is cleared along with the other tag fields, since a stream has no file tags.
        owner.trackInfoGenre = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = item.description;
        prepareTrackInfoDialog(owner);
        // Fills the views before showDialog. On the first showing the view is still null, and
        // onPrepareDialog(2) fills it after creation.
        updateTrackInfoDisplay(owner);
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
        // The label depends on lastBadHtml now, so a failure recorded just before this call gives
        // "Invalid 7.html".
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", owner.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
    }

    /**
     * Fills the info dialog's views from the trackInfo fields; an empty field hides its heading,
     * line and text.
     */
    static void updateTrackInfoDisplay(Podcast22037 owner) {
        // No view exists until dialog 2 is first created.
        if (owner.trackInfoView != null) {
            TrackInfoDialogs.fill(owner.trackInfoView, owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum,
                    owner.trackInfoGenre, owner.trackInfoShoutcast, owner.trackInfoDescription, owner.trackInfoScrollY);
        }
    }
}
