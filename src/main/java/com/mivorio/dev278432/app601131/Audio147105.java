/*
 * Shows a track list with transport controls and drives two bound services: one that plays audio
 * and one that caches downloads. onStart binds both services and registers four local broadcast
 * receivers. onStop saves the list, cancels the cache sync, and undoes each binding and
 * registration. The list is either built at once from resource arrays or obtained from a separate
 * list manager, which loads, expands and saves it and answers by broadcast through a static shared
 * slot. Button presses become intents to the playback service, and its state broadcasts drive the
 * seek bar, title, time text and play/pause buttons.
 */
package com.mivorio.dev278432.app601131;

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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Plays an online music stream.
 */
public class Audio147105 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  private static boolean enabledByDefault = true;

  /**
   * -1 marks the accent colour as not yet read. onCreate fills it from the theme only while it
   * still holds -1. The share paths pass it along when they fall back to the app name.
   */
  int accentColor = -1;
  /**
   * While a permission prompt or settings page is open, permissionRequest holds the sound kind (1
   * ringtone, 2 notification, 3 alarm) and permissionTrackIndex holds the playlist row. -1 in
   * either means nothing is pending; the grant, refusal and cancel paths reset both to -1.
   */
  private int permissionRequest = -1;
  private int permissionTrackIndex = -1;
  /**
   * Replaced in onStart by the stored default play mode, so this starting value lasts only until
   * the first start.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the toast already on
   * screen instead of queuing another.
   */
  private Toast toast = null;

  private int swatchColor;
  /**
   * Starting tints for active and inactive controls. applyThemeColors replaces them when a theme
   * colour or a toolbar theme is available; otherwise these values stay in use by the indicator
   * methods.
   */
  private int activeColor = -1 & ~0x20000000;
  private int inactiveColor = -1 & ~0x20000000;

  private ImageButton playButton;
  private ImageButton pauseButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * serviceBound turns true only in onServiceConnected. bindRequested stops onStart from calling
   * bindService again while a bind is pending. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private ServiceConnection connection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries the service through a reference whose get() may yield null, which is
      // why each later step tests audioService before use.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      // Redraws the controls before the playlist sync below, so the seek bar and title show
      // whatever the service is already playing.
      updatePlaybackUi();

      if (audioService != null)
      {
        // A service paused on this list keeps the time text steady instead of blinking.
        if (isPlayingCurrentPlaylist())
        {
          if (audioService.getState() == AudioService.PlayerState.Paused)
          {
            if (blinker != null)
            {
              blinker.stop();
            }
          }
        }
      }

      if (playlist != null && audioService != null)
      {
        // If the service already has a playlist, sync up with it.
        final Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service list is treated the same as having no list at all.
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          // We had a playlist and the service didn't, so give
          // it our playlist.
          audioService.setPlaylist(playlist);
          // playerType 0 and autoPlay false hand the list over without starting or resuming
          // playback.
          audioService.playerType = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          // If the service has the playlist we want, use it
          // instead of the one we created.
          playlist = servicePlaylist;
          audioService.playerType = 0;
          audioService.setAutoPlay(false);
          // The adapter is pointed at the service's list object, so row highlighting follows the
          // same list the service advances.
          PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
          if (adapter != null)
          {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // If there is a track queued up to start, start it now.
        if (autoPlayTrack >= 0)
        {
          // The queued row is consumed here, so a later reconnect does not start it again;
          // startFromBeginning is cleared too, because a track has now been started.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startFromBeginning = false;
        }
        else if (startFromBeginning)
        {
          // With no queued row, a start-from-beginning request plays the first row.
          playTrack(0);
          startFromBeginning = false;
        }
      }

      // Indicators are redrawn from the stored preferences, which getShuffleMode and getRepeatMode
      // read before any list or service value.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag drops; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      // Exposes the bound cache service as loadTask, the cache source that the adapter and new
      // adapters use to show download state.
      cacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      // Loads and merges the shared cache record file first, then switches to this screen's own
      // record file.
      cacheService.loadAndMerge("audio_cache.dat");
      cacheService.setCurrent("Audio147105_cache.dat");
      loadTask = cacheService;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setCacheTracker(loadTask);
      }
      // The sync task starts only after the binding exists, because its worker thread reads
      // cacheService. onStop cancels it.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio147105.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // New adapters are now built without a cache source; an adapter that already exists keeps
      // the one it was given.
      cacheBound = false;
      loadTask = null;
    }
  };

  private static String getEventName()
  {
    // Lower-casing the literal gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Stores the text in statusText even when no view exists yet. That way it is saved in
   * onSaveInstanceState and compared with the no-track text by later updates. The view is looked
   * up lazily and cached; playTrack and onStop null the cache to force a fresh lookup.
   */
  private void setTrackTitle(String statusText)
  {
    this.statusText = statusText;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(statusText);
    }
  }

  /**
   * Same lazy lookup as setTrackTitle; does nothing while the layout has no time_current view.
   */
  private void setCurrentTimeText(String currentTime)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * Lazy lookup of the total-time view, as for the current time.
   */
  private void setTotalTimeText(String totalTime)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Null or empty messages are dropped. The toast is created once with empty text, then retexted
   * and shown again for each message.
   */
  private void showToast(String message)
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

  /**
   * These flags gate the context-menu entries in showContextMenu and onContextItemSelected.
   * shareOptionEnabled decides whether the toolbar share action is kept or removed.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;

  @Override
  public String[] getParentClassNamesArray()
  {
    // Names of possible parent screens, read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio147105_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Blink phase: the Blinker runnable shows the time when this is true and hides it when false,
   * then flips it. It only acts once currentTimeView has been looked up.
   */
  private boolean blinkVisible = false;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private String statusText;

  // Toggles the current time display on every tick.
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Created in the constructor on the main thread, so runnables posted to it from task callbacks
   * run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Polls the service once a second, writing the position into the seek bar and time text. It
   * reposts itself through the seek bar's queue only while isPlaying is true, so the loop ends on
   * its own after a pause or stop. A position of -1 shows as 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int theme)
  {
    // -1 means no swatch was found, so the control strip keeps its background. Icons and text are
    // still retinted, and applyThemeColors reads a theme of -1 as a request to use the toolbar
    // theme.
    if (swatchColor != -1)
    {
      this.swatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(this.swatchColor);
      }
    }
    applyThemeColors(theme);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  private int autoPlayTrack = -1;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers every receiver through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio147105_activity_title);

    // With the inflated id set to NO_ID, the inflated root keeps the id from its own layout
    // instead of taking the stub's id. onToolbarSwatchReady later looks it up under
    // R.id.music_controls.
    ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicStub != null)
    {
      musicStub.setLayoutResource(R.layout.music_controls);
      musicStub.setInflatedId(View.NO_ID);

      View musicView = musicStub.inflate();
      if (musicView == null)
      {
        musicStub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up once and cached, with this activity as listener, so onClick
    // dispatches on the view id.
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
    {
      shuffle.setOnClickListener(this);
    }

    ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeat != null)
    {
      repeat.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size tells RecyclerView that changes to items never alter its own size, so it can skip
    // a layout pass for them.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1)
    {
      accentColor = AppUtils.getThemeColor(this);
    }

    // A restored bundle brings back the dialog, status and menu flags under the keys written by
    // onSaveInstanceState. hasRestoredTrackInfo records whether a track-info dialog was showing or
    // being fetched, and that decides the maximum list age passed below.
    boolean nonNullSaveState = savedInstanceState != null;
    boolean hasRestoredTrackInfo = false;
    if (nonNullSaveState)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      hasRestoredTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
      {
        hasRestoredTrackInfo = true;
      }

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
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 means no row should start automatically once the service is bound.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    startFromBeginning = false;

    // While the manager is already loading or expanding, no new request is sent; its broadcasts
    // deliver the list to PlaylistManagerReceiver.
    boolean blocked = Audio147105_PlaylistManager.isLoadingOrExpanding(this);
    if (!blocked)
    {
      // Expandable lists go through the manager. Other lists are built here from four parallel
      // resource arrays (files, titles, descriptions, types) and shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio147105_track_types, R.array.Audio147105_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // One day is 1000*60*60*24 = 86,400,000 ms and is passed as the maximum age of the saved
        // list. When track info was showing or being restored, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !hasRestoredTrackInfo ? (long)1000 * 60 * 60 * 24 : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio147105/playlist_601131_278432_147105";
        Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio147105_track_files, R.array.Audio147105_track_titles, R.array.Audio147105_track_descriptions, R.array.Audio147105_track_types);
        withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
        withTracks.shuffleMode = getShuffleMode();
        withTracks.repeatMode = getRepeatMode();
        withTracks.ownerClassName = getClass().getName();
        playlist = withTracks.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // On a fresh start the flags are computed here; after recreation they come from the bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio147105_track_types, R.array.Audio147105_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio147105_PlaylistManager.isExpanding(this))
      {
        // Shows the refresh spinner while an expansion is already running, or parks the request
        // until the menu exists.
        updateRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);

    WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowMgr.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take its colours from the toolbar theme attribute.
    this.applyThemeColors(-1);
  }

  private int displayRotation = -1;

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Written only while a track-info fetch is outstanding; onCreate treats its presence as a
    // fetch to restore.
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing. Otherwise no offset
    // is written, and onCreate reads the default 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // When returning to the screen, an EXPANDED status asks for a fresh expansion. A SAVED status
    // reloads the saved list with a one-day age. The return
    // keeps both from running.
    if (playlistExpandable)
    {
      AdManager.refreshOnRestart();
      PlaylistStatus status = Audio147105_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept across a configuration change; onPause clears the flag
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any running track-info task, allowing interruption, and drops the pending
    // references. The blinker is stopped so its runnable no longer toggles the time view.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinker != null)
    {
      blinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the stored modes each time the menu opens. For
    // shuffle, SEQUENTIAL checks "off" and any other mode checks "on". For repeat, ONE_TRACK and
    // ALL_TRACKS map to their own entries and anything else to "off".
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null)
    {
      SubMenu subMenu = shuffle.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int checkId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem shuffleOption = subMenu.findItem(checkId);
        if (shuffleOption != null)
        {
          shuffleOption.setChecked(true);
        }
      }
    }

    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null)
    {
      SubMenu subMenu = repeat.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            checkId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatOption = subMenu.findItem(checkId);
        if (repeatOption != null)
        {
          repeatOption.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * progressWhenReady remembers a spinner request made before the refresh item existed, and
   * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh entry stays in
   * the menu. refreshItem is null whenever that entry is removed.
   */
  private boolean progressWhenReady;
  private boolean needRefreshAction;
  private MenuItem refreshItem;

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareOptionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // When refresh is wanted, a parked spinner request is honoured now that refreshItem exists;
    // updateRefreshProgress then clears the flag.
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady)
      {
        this.updateRefreshProgress();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // handled chooses between returning true and deferring to super. The shuffle entries apply
    // their mode without setting it, so those selections also reach super.
    boolean handled = false;

    final int id = item.getItemId();
    String message = null;
    switch (id)
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.refresh:
      {
        // Saves the scroll position and state first, then starts a fresh expansion whatever the
        // age of the saved list.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147105");
        Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      // Repeat entries pass a null message, so no toast appears. They do nothing while no playlist
      // exists.
      if (this.playlist != null)
      {
        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
        handled = true;
      }
      break;

    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        this.setRepeatMode(Playlist.RepeatMode.OFF, message);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
        handled = true;
      }
      break;

    case R.id.share:
      String shareText = "";
      // Text comes from the service's now-playing line when it has a track, with the URI appended
      // for shareable items. For example, title "X" at shareable uri U gives the listening_to text
      // for "X", then a space and U. Without a service track, the text comes from this list's
      // current row, and the app name is the last resort.
      if (this.audioService != null && this.audioService.hasTrack())
      {
        String trackTitle = this.audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
        {
          shareText = getString(R.string.listening_to, trackTitle);
        }

        AudioItem currentItem = this.audioService.getCurrentItem();
        if (currentItem != null && currentItem.isShareable())
        {
          if (shareText.length() > 0) shareText += " ";
          shareText += currentItem.uri;
        }
      }
      else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
      {
        shareText = getNowPlayingText(this.playlist.getCurrentItem());
      }

      if (shareText.length() == 0)
      {
        shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      handled = true;
      break;

    case R.id.shuffle_mode_off:
      message = null;
      this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
      break;

    case R.id.shuffle_mode_on:
      message = null;
      this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
      break;

    case R.id.stop:
      // Stop goes to the service as an intent, and the menu selection counts as handled even
      // without a service.
      if (this.audioService != null)
      {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;

    default:
      break;
    }

    if (!handled)
    {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }

    int id = view.getId();
    if (id == R.id.play)
    {
      // Play hands this list to the service and asks it to play the current row, or row 0 when
      // there is no list. From then on the service updates the UI through its broadcasts.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Audio", "Play", "Audio147105");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service is on this list, the service moves to the previous track. Otherwise only
      // the local cursor moves and the rows redraw; nothing is played.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      // Same split as for previous: the service advances when it owns this list, otherwise only
      // the local cursor moves, marked as a manual advance.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Each tap toggles between sequential and shuffled order and announces the new mode in a
      // toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Each tap steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
      // announcing the new mode in a toast.
      switch (getRepeatMode())
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    this.playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The START intent used for binding also carries player type 0. BIND_AUTO_CREATE creates the
    // service if needed, and the result arrives in connection.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
      bindService(startIntent, connection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null. onStop unregisters and nulls each
    // one, so the next start registers them again without duplicates.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // The cache service is started as well as bound, so that a download goes on after onStop.
    if (!cacheBound)
    {
      Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // Draws the controls now with whatever state is known; onServiceConnected redraws them when
    // the binding completes.
    updatePlaybackUi();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The system write-settings page returns here. resultCode is not consulted; the permission is
    // checked directly. On success the pending sound request resumes through
    // setAudioWithPermission, which may still ask for storage permission.
    if (requestCode == WRITE_SETTINGS_CODE)
    {
      if (canWriteSettings())
      {
        if (this.permissionRequest != -1 && this.permissionTrackIndex != -1)
        {
          setAudioWithPermission(this.permissionRequest, this.permissionTrackIndex);
        }
      }
      else
      {
        this.permissionRequest = -1;
        this.permissionTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code equals the sound kind, because setAudioWithPermission passes its sound
    // argument as the code.
    switch (requestCode)
    {
      case RINGTONE_REQUEST:
        // An empty grantResults array means the request was interrupted, and it is handled like a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSystemSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_SOUND_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSystemSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSystemSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Cleared after every outcome, including codes passed on to super.
    this.permissionRequest = -1;
    this.permissionTrackIndex = -1;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Reconciles the cache service's records with the playlist and with the player's state on a
   * worker thread, then redraws the list if anything changed. The activity is held in a field set
   * before execute, and doInBackground reads its playlist, cacheService and audioService fields
   * directly.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio147105 activity;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      // Becomes true whenever a record is touched, and it decides whether onPostExecute redraws
      // the rows.
      boolean dataChanged = false;
      if (this.activity.playlist != null && this.activity.cacheService != null)
      {
        // Storage and download permission are each read once, before the loop starts.
        boolean cacheAllowed = NetworkState.isStorageAvailable();
        boolean downloadAllowed = NetworkState.canDownload();
        // With a bound playback service the loop also syncs play states; the else branch below
        // only checks files.
        if (this.activity.audioService != null)
        {
          boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service plays another list, rows are compared with AudioItem.empty(), and the
          // play-state block at the end is skipped because isCurrentPlaylist is false.
          AudioItem currentItem = (isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty());

          int size = this.activity.playlist.size();
          for (int i = 0; i < size; i++)
          {
            // The cancellation from onStop is checked once per row, so the loop can only stop
            // between rows.
            if (this.isCancelled()) break;

            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;

              boolean isCurrentItem = item.isSameTrack(currentItem);

              if (this.activity.cacheService.contains(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // hasFile is also false when storage is unavailable, so an unmounted storage
                // clears keep flags just as a deleted file does.
                if (cacheItem.downloaded)
                {
                  // Clear the keep flag when the cached file is gone.
                  boolean hasFile = (cacheAllowed &&
                    this.activity.cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());
                  if (!hasFile)
                  {
                    this.activity.cacheService.setPinned(uri, false);
                    dataChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // Set the appropriate keep state.
                  boolean hasFile = (cacheAllowed &&
                    this.activity.cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());
                  if (hasFile)
                  {
                    this.activity.cacheService.setPinned(uri, true);
                  }
                  else
                  {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads start only while downloading is allowed and the item is a
                // downloadable file rather than a live stream.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  // Start the queued download.
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    this.activity.cacheService.download(item.uri, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING ||
                  state == CacheItem.CacheState.STREAMING) &&
                  (!isCurrentPlaylist || !isCurrentItem))
                {
                  // If this item is marked as playing, but is not the
                  // current item, make sure it is marked as stopped.
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  dataChanged = true;
                }
              }

              if (isCurrentPlaylist && isCurrentItem)
              {
                // Update state of this item to reflect state of the player.
                if (this.activity.audioService.isPlaying())
                {
                  // isPlaying is checked before isPaused. A current item that is neither playing
                  // nor paused keeps the state it had.
                  if (this.activity.audioService.isStreaming())
                  {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  dataChanged = true;
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  dataChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a playback service only the file checks run, so play states are left as they
          // are.
          int size = this.activity.playlist.size();
          for (int i = 0; i < size; i++)
          {
            if (this.isCancelled()) break;

            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;

              if (this.activity.cacheService.contains(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  // Clear the keep flag when the cached file is gone.
                  boolean hasFile = (cacheAllowed &&
                    this.activity.cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());
                  if (!hasFile)
                  {
                    this.activity.cacheService.setPinned(uri, false);
                    dataChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // Set the appropriate keep state.
                  boolean hasFile = (cacheAllowed &&
                    this.activity.cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());
                  if (hasFile)
                  {
                    this.activity.cacheService.setPinned(uri, true);
                  }
                  else
                  {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }
              }
            }
          }
        }
      }
      return dataChanged;
    }

    @Override
    protected final void onPostExecute(Boolean result)
    {
      // Redraws only after a run that changed data; the isCancelled test also guards this step.
      if (!this.isCancelled() && result && this.activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  private CacheSyncTask cacheTask;
  /**
   * The inflated dialog body, created in onCreateDialog and read when the dialog is filled and
   * when state is saved.
   */
  private View trackInfoView;
  /**
   * These fields hold the track-info dialog's contents, so they survive recreation through the
   * saved bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * pendingItem and pendingTask describe the fetch behind the progress dialog. Both are null when
   * no fetch runs.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * A URL equal to this value makes isNewTrackInfoHtml return false, so no status fetch is made
   * for it. The field is declared volatile so writes from other threads are seen.
   */
  volatile String lastBadHtml;
  /**
   * True when the track arrays need the manager to expand them. It decides the load, save and
   * refresh paths in the lifecycle methods.
   */
  private boolean playlistExpandable;
  private boolean startFromBeginning;
  private boolean retainingInstance;

  @Override
  public final void showContextMenu(ContextMenu menu, int index)
  {
    // Each entry uses the row index as its item id and an action constant as its group, which
    // onContextItemSelected reads back. An invalid row gets no entries at all.
    if (this.playlist == null || !this.playlist.isValidIndex(index)) return;

    AudioItem item = this.playlist.getItem(index);
    // If the item is null, add the default header so
    // everything still works.
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      // A remote file's download entries follow its cache state: cancel while it is queued or
      // downloading, delete once cached, else download (and play).
      if (this.cacheService != null && item.isDownloadable() && !item.type.isLiveStream())
      {
        // Download entries follow the cache state: cancel while the file is queued or downloading,
        // delete once it is cached, otherwise download-and-play plus a plain download.
        CacheItem.CacheState state = this.cacheService.getStatus(item.uri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
        {
          menu.add(MENU_GROUP_REMOVE_FROM_QUEUE2, index, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (this.cacheService.isCached(item.uri))
        {
          menu.add(MENU_GROUP_DELETE_FROM_CACHE2, index, 0, R.string.audio_context_menu_delete);
        }
        else
        {
          menu.add(MENU_GROUP_CACHE_AND_PLAY2, index, 0, R.string.audio_context_menu_download_and_play);
          menu.add(MENU_GROUP_ADD_TO_QUEUE, index, 0, R.string.audio_context_menu_download);
        }
      }
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry appears only on devices with a telephony radio; isPhoneCapable counts a
    // missing TelephonyManager as capable.
    if (this.ringtoneMenuEnabled && this.isPhoneCapable())
    {
      menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
    }

    if (this.notificationMenuEnabled)
    {
      menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
    }

    if (this.alarmMenuEnabled)
    {
      menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (this.shareMenuEnabled)
    {
      menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Applies playback broadcasts to the controls. Every action is ignored unless the service is on
   * this screen's list, so playback from another list leaves these controls alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) return;

      if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
        intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

        // valueOf throws if the STATE extra is missing or names no PlayerState constant.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
        switch (state)
        {
          // Preparing shows the pause button, resets progress to 0:00 and blinks the time until
          // playback begins.
          case Preparing:
            if (audioService != null)
            {
              final String trackTitle = audioService.getNowPlayingText();
              setTrackTitle(trackTitle);
            }
            updatePlayPauseButtons(true);
            startBlinking();

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            {
              // Looked up again here because onStop nulls the cached seek bar. The title is
              // cleared unless it already shows the no-track text.
              if (seekBar == null)
              {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              startBlinking();

              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                setTrackTitle("");
              }
            }
            break;

          case Playing:
            // updatePlaybackUi resets the seek bar range and restarts the once-a-second progress
            // loop.
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            startBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null)
            {
              blinker.stop();
            }
            break;

          default:
            break;
        }

        // Rows redraw after every state change so the adapter can show the active row's state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatTime(position));
        }
      }
      else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track string. While the player is stopped and the title holds
        // real text, the new text is blanked instead, matching the Stopped case above.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null &&
          audioService.getState() == AudioService.PlayerState.Stopped &&
          statusText != null &&
          !statusText.equals(getString(R.string.no_track)))
        {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action))
      {
        // Nothing to do for a track change.
      }
      else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action))
      {
        String statusMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
        if (statusMessage != null)
        {
          setTrackTitle(statusMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // A cache error shows its message; a cache state change redraws the rows.
      if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction()))
      {
        showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
      }
      else if (recyclerView.getAdapter() != null)
      {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // The framework caches each dialog by id and calls onPrepareDialog before every showing, so
    // this runs once per id until removeDialog discards the cached dialog.
    Dialog dialog = null;

    switch (id)
    {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);

        // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read
        // its scroll offset.
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
              // Both OK and cancel clear showingTrackInfo, so a recreated screen does not reopen
              // the dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        {
          ProgressDialog progress = new ProgressDialog(this);
          progress.setMessage(this.getString(R.string.getting_track_info));
          progress.setIndeterminate(true);
          // Cancelling the progress dialog aborts the fetch and discards the dialog. With no
          // pending task it is only dismissed.
          progress.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              if (pendingTask != null)
              {
                pendingTask.cancel(true);
                pendingTask = null;
                pendingItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          });
          dialog = progress;
        }
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs before each showing. For the progress dialog it starts the fetch that will fill the
    // info dialog; for the info dialog it copies the stored fields into the views.
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
    case DIALOG_GETTING_TRACK_INFO:
      {
        final AudioItem item = this.pendingItem;
        if (item != null)
        {
          // Live streams query the stream's status page, unless the URL equals lastBadHtml. In
          // that case the dialog opens at once with empty metadata.
          if (item.type.isLiveStream())
          {
            if (this.isNewTrackInfoHtml(item.uri))
            {
              this.pendingItem = item;
              ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener()
              {
                @Override
                public void onTrackInfo(StreamMetadata metadata)
                {
                  showTrackInfo(item, metadata);
                }
              });
              this.pendingTask = task;
              task.execute(new String[]{item.uri});
            }
            else
            {
              this.showTrackInfo(item, StreamMetadata.empty());
            }
          }
          else
          {
            this.pendingItem = item;
            MetadataCallback listener = new MetadataCallback()
            {
              @Override
              public void onMetadata(TrackMetadata tags)
              {
                // Null when the file could not be read: the item's title and no tags.
                String title = (tags != null ? tags.title : null);
                String album = (tags != null ? tags.album : null);
                String artist = (tags != null ? tags.artist : null);
                String year = (tags != null ? tags.year : null);
                pendingTask = null;
                pendingItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // An empty tag title falls back to the playlist title, so tags whose title is ""
                // show the item's own title.
                trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                // Files carry no stream status, so that section is emptied and hidden, and the
                // scroll offset restarts at the top.
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
              }
            };
            // Bundled assets are opened by file descriptor. The playlist's asset folder is
            // prefixed when set, so uri "a.mp3" in folder "music" opens "music/a.mp3".
            if (item.isAsset())
            {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
              this.pendingTask = assetTask;

              try
              {
                String fileName = item.uri;
                String folder = this.playlist != null ? this.playlist.assetFolder : null;
                if (folder != null && !"".equals(folder))
                {
                  fileName = folder + "/" + fileName;
                }
                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
              }
              catch (IOException e)
              {
                // Opening failed, so the fetch is abandoned and the info dialog opens with only
                // the item's title and description. Both dialog calls are posted, so they run
                // after onPrepareDialog returns.
                e.printStackTrace();
                this.pendingTask = null;
                this.pendingItem = null;
                if (this.handler != null)
                {
                  this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      showTrackInfo(item, StreamMetadata.empty());
                    }});
                }
              }
            }
            else
            {
              UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
              this.pendingTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        }
        else
        {
          // With no item to describe, the progress dialog is discarded through a posted call, so
          // showDialog finishes first.
          if (this.handler != null)
          {
            this.handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }});
          }
          Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
        }
      }
      break;

    case DIALOG_TRACK_INFO:
      // Fields are copied only while showingTrackInfo is set. Each section's heading, divider and
      // text are hidden together when its value is null or empty.
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (title != null)
        {
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
          {
            title.setText(this.trackInfoTitle);
          }
          else
          {
            title.setText(this.getString(R.string.track_has_no_title));
          }
        }

        // Artist
        {
          View heading = this.trackInfoView.findViewById(R.id.artist_heading);
          View divider = this.trackInfoView.findViewById(R.id.artist_line);
          TextView label = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
          if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
          {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (label != null)
            {
              label.setText(this.trackInfoArtist);
              label.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null) heading.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (label != null) label.setVisibility(View.GONE);
          }
        }

        // Album
        {
          View heading = this.trackInfoView.findViewById(R.id.album_heading);
          View divider = this.trackInfoView.findViewById(R.id.album_line);
          TextView label = (TextView)this.trackInfoView.findViewById(R.id.album_text);
          if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
          {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (label != null)
            {
              label.setText(this.trackInfoAlbum);
              label.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null) heading.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (label != null) label.setVisibility(View.GONE);
          }
        }

        // Year
        {
          View heading = this.trackInfoView.findViewById(R.id.year_heading);
          View divider = this.trackInfoView.findViewById(R.id.year_line);
          TextView label = (TextView)this.trackInfoView.findViewById(R.id.year_text);
          if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
          {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (label != null)
            {
              label.setText(this.trackInfoYear);
              label.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null) heading.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (label != null) label.setVisibility(View.GONE);
          }
        }

        // Shoutcast
        {
          View heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          View divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
          TextView label = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
          if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
          {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (label != null)
            {
              label.setText(this.trackInfoShoutcast);
              label.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null) heading.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (label != null) label.setVisibility(View.GONE);
          }
        }

        // Description
        {
          View heading = this.trackInfoView.findViewById(R.id.description_heading);
          View divider = this.trackInfoView.findViewById(R.id.description_line);
          TextView label = (TextView)this.trackInfoView.findViewById(R.id.description_text);
          if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
          {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (label != null)
            {
              label.setText(this.trackInfoDescription);
              label.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so it runs after the new text is laid out; before layout,
                // the saved offset could exceed the content height and be clamped.
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null) heading.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (label != null) label.setVisibility(View.GONE);
          }
        }
      }
      break;

    default:
      break;
    }
  }

  /**
   * Writes the first fully visible row (0 when there is none) to this activity's private
   * preferences, together with the list's player state name and current index when a list exists.
   * refreshPlaylistView reads listIndex back to restore the scroll. commit writes synchronously.
   */
  private final void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
      {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Set while the info dialog is meant to be shown; saved and restored with the instance state.
   */
  boolean showingTrackInfo;
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    // Pending fetch state is cleared at once. The dialog work is posted to the main handler
    // because the caller may be a task callback.
    this.pendingTask = null;
    this.pendingItem = null;

    if (this.handler != null)
    {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // Metadata counts as present unless it is null or the shared empty instance. The song
          // title follows a blank line, then five status lines: online state, current and unique
          // listeners, peak, maximum and bitrate.
          if (metadata != null && metadata != StreamMetadata.empty())
          {
            String lineSeparator = System.getProperty("line.separator");

            String trackTitle = item.title;
            if (metadata.getSongTitle().length() > 0)
            {
              trackTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            String shoutcastTrack;
            {
              String status = getString((metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
              String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
              String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
              String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
              String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
              shoutcastTrack = status + lineSeparator +
                listeners + lineSeparator +
                peakListeners + lineSeparator +
                maxListeners + lineSeparator +
                bitrate;
            }
            trackInfoTitle = trackTitle;
            trackInfoShoutcast = shoutcastTrack;
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // The analytics category reflects whether the URL still differs from lastBadHtml when
          // the dialog opens.
          String category = isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
          Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", category);
        }
      });
    }
  }

  private boolean isNewTrackInfoHtml(String url)
  {
    // False for null and for the single URL held in lastBadHtml; when lastBadHtml is null, every
    // non-null URL passes.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Handles the list manager's replies. LOADED and EXPANDED both take the list from the manager's
   * static slot and apply this screen's stored shuffle and repeat modes to it. LOADED also saves
   * the list and refreshes the controls, while EXPANDED ends the refresh spinner. NOT_LOADED falls
   * back to a fresh expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Liveness is judged against the old list, before playlist is replaced below.
        boolean playlistIsLive = this.playlistIsLive();

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist sharedPlaylist = Audio147105_PlaylistManager.getSharedPlaylist();
        if (sharedPlaylist != null)
        {
          playlist = sharedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          this.sharePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Whenever we load a new playlist, save it to
          // cache.
          savePlaylist();

          // A service that was playing the old list, or had no list, is given the new one; a
          // service on another list keeps its own.
          if (playlistIsLive)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }

          updatePlaybackUi();

          if (audioService != null)
          {
            if (isPlayingCurrentPlaylist())
            {
              if (audioService.getState() == AudioService.PlayerState.Paused)
              {
                if (blinker != null)
                {
                  blinker.stop();
                }
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playlistIsLive = this.playlistIsLive();

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist sharedPlaylist = Audio147105_PlaylistManager.getSharedPlaylist();
        if (sharedPlaylist != null)
        {
          playlist = sharedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          this.sharePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (playlistIsLive)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // PlaylistStatus.valueOf throws if the extra holds a name that is not a PlaylistStatus constant.
        String statusString = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            // Only an expansion error stops the spinner; load and save errors are passed over
            // here.
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }

    private boolean playlistIsLive()
    {
      // True when the service is bound and either has no list or has a list that isSamePlaylist
      // matches to this screen's list.
      boolean playlistIsLive = true;
      if (audioService == null ||
        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
      {
        playlistIsLive = false;
      }
      return playlistIsLive;
    }

    private void sharePlaylist(Playlist sharedPlaylist)
    {
      // Hands the new list to the service while keeping its place. When the service's list does
      // not match this screen's current list, the new list must be the same list as the service's;
      // otherwise nothing is handed over. Then the new list's current row is aligned with the
      // service's current item.
      if (audioService != null && sharedPlaylist != null)
      {
        Playlist existingServicePlaylist = audioService.getPlaylist();
        if (existingServicePlaylist != null)
        {
          Playlist.prepare();

          if (!existingServicePlaylist.matches(playlist))
          {
            if (!existingServicePlaylist.isSamePlaylist(sharedPlaylist))
            {
              return;
            }

            // Try to find the current active track.
            int index = existingServicePlaylist.getCurrentIndex();
            // The service playlist's own index is trusted only while it points, in the new list, at
            // the item the service is actually playing. Otherwise the item is looked up in the new list,
            // first by identity and then by URL.
            if (index == -1 || !AudioItem.areSameTrack(sharedPlaylist.getItem(index), audioService.getCurrentItem()))
            {
              AudioItem item = audioService.getCurrentItem();
              if (item != null)
              {
                index = sharedPlaylist.indexOf(item);
                if (index == -1)
                {
                  index = sharedPlaylist.indexOfUri(item.uri);
                }
              }
              else
              {
                index = -1;
              }
            }
            // A -1 result leaves the new list's own current row unchanged.
            if (sharedPlaylist.isValidIndex(index))
            {
              sharedPlaylist.setCurrentIndex(index);
            }
          }

          // The new list takes over the service's player state, so rows show the right play state.
          sharedPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(sharedPlaylist);
        audioService.playerType = 0;
      }
    }
  }

  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  private void startBlinking()
  {
    // Does nothing until the time view has been looked up, because the blinker toggles only that
    // cached view.
    if (this.blinker != null && this.currentTimeView != null)
    {
      this.blinker.start();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // Most controls use this test to choose between acting on the service and acting only on the
    // local list.
    return (this.audioService != null &&
      this.playlist != null &&
      this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Exactly one of play and pause is visible. Pause shows only when playing is requested and the
    // service is on this list, so playback from another list still shows play here.
    boolean showPause = playing && isPlayingCurrentPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  private void updatePlaybackUi()
  {
    // Looked up on every call because onStop nulls the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // With the service on this list, the seek bar takes the track duration as its maximum and
      // positions in the same unit, formatted by TimeFormatter. Otherwise everything resets to
      // 0:00 under the no-track title.
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title comes from the service only when none is shown yet or it reads the no-track
          // text, so text set earlier by a broadcast is kept.
          if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          String currentTime;
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            currentTime = TimeFormatter.formatTime(currentPosition);
          }
          else
          {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTimeText(currentTime);

          String totalTime;
          int totalDuration = audioService.getDuration();
          if (totalDuration != -1)
          {
            totalTime = TimeFormatter.formatTime(totalDuration);
          }
          else
          {
            totalTime = "0:00";
          }
          setTotalTimeText(totalTime);

          // Starts the once-a-second polling loop in progressUpdater.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A fresh listener is attached on each redraw. Only user drags seek, and only while the
        // service still plays this list; the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser)
            {
              if (audioService != null)
              {
                // Only seek if we're actually playing
                // the current playlist.
                if (isPlayingCurrentPlaylist())
                {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.formatTime(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        // audioService is non-null on this branch, so the buttons follow its real playing state.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Dialog ids for showDialog, handled in onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context-menu group ids. The item id of each entry carries the row index, so the group alone
   * picks the action in onContextItemSelected.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;

  private static final int MENU_GROUP_CACHE_AND_PLAY2 = 11;
  private static final int MENU_GROUP_ADD_TO_QUEUE = 12;
  private static final int MENU_GROUP_REMOVE_FROM_QUEUE2 = 13;
  private static final int MENU_GROUP_PLAY_TRACK2 = 14;
  private static final int MENU_GROUP_PLAY_TRACK = 15;
  private static final int MENU_GROUP_PAUSE_TRACK = 16;
  private static final int MENU_GROUP_STOP_TRACK = 17;
  private static final int MENU_GROUP_RESET_TRACK = 18;
  private static final int MENU_GROUP_DELETE_FROM_CACHE2 = 19;

  /**
   * The three request codes double as the sound kind through setAudioWithPermission and
   * onRequestPermissionsResult. 50 marks the write-settings page and stays apart from them.
   */
  private static final int RINGTONE_REQUEST = 1;
  private static final int NOTIFICATION_SOUND_REQUEST = 2;
  private static final int ALARM_REQUEST = 3;
  private static final int WRITE_SETTINGS_CODE = 50;

  @Override
  public final void onItemClick(int index)
  {
    // Negative rows are ignored, and nothing is played or logged for them.
    if (index < 0) return;

    // Play clicked item.
    playTrack(index);

    getEventName();
    this.getActivityTitleForAnalytics();
    Analytics.trackEventWithCategory("Audio", "Play", "Audio147105");
  }

  private void playTrack(int index)
  {
    // Moves the list cursor first. The play intent is sent only if the adapter has an item at that
    // row and the service exists.
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Dropping the cached title view forces setTrackTitle to look it up again.
      trackTitleView = null;
      // Without a binding, the method binds and returns instead of redrawing, because
      // onServiceConnected redraws once the binding completes.
      if (!this.serviceBound)
      {
        bindRequested = true;
        bindService(playIntent, connection, Context.BIND_AUTO_CREATE);
        return;
      }

      // If reconnecting, make sure we refresh the UI.
      updatePlaybackUi();
    }
  }

  private void expandPlaylist()
  {
    // Seeds the manager's shared slot with a list built without tracks that carries this screen's
    // cache key, source, modes and owner. Then it sends the resource array ids so the manager can
    // build and save the tracks. The EXPANDED broadcast brings the result back.
    Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio147105_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.cacheKey = "Audio147105/playlist_601131_278432_147105";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = this.getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Audio147105_PlaylistManager.setSharedPlaylist(expander.build());
    serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147105_track_files);
    serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147105_track_titles);
    serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147105_track_descriptions);
    serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147105_track_types);
    serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147105_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);

    this.updateRefreshProgress();
  }

  private void refreshPlaylistView()
  {
    if (recyclerView == null) return;

    // The first call creates the adapter, with this activity as its click and context-menu
    // listener, plus the current cache source; later calls only swap the list.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, loadTask, R.layout.audio_list_row_audio147105));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // Restores the scroll row saved by savePlaybackState, or row 0 when nothing was saved.
      int index = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null)
    {
      // If there is a track queued up to start, start it now.
      if (autoPlayTrack >= 0)
      {
        boolean sharingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        // The queued track, or track 0 when startFromBeginning is set, starts only while the
        // service is stopped or paused on another list. The request is consumed either way.
        if (audioService.isStopped() || (audioService.isPaused() && !sharingPlaylist))
        {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else
      {
        // With no queued row and no start-from-beginning request, the method returns before
        // clearing the flag.
        if (!startFromBeginning)
        {
          return;
        }

        boolean sharingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !sharingPlaylist))
        {
          playTrack(0);
        }
      }

      startFromBeginning = false;
    }
  }

  private void loadPlaylist(long maximumAgeInMilliseconds)
  {
    // Asks the manager to read the saved JSON list if it is no older than the given age. The
    // answer arrives as LOADED or NOT_LOADED, and NOT_LOADED triggers an expansion.
    Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.action.LOAD", null, this, Audio147105_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147105_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeInMilliseconds);
    startService(serviceIntent);
  }

  private void savePlaylist()
  {
    Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.action.SAVE", null, this, Audio147105_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147105_playlist.json");
    // The list travels through the static shared slot rather than the intent, so the slot is set
    // before the service is started.
    Audio147105_PlaylistManager.setSharedPlaylist(this.playlist);
    startService(serviceIntent);
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    // SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current icon with
    // the active tint. Any other value resets to inactive and returns early.
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    // Applies the mode to both this list and the service's list. The service list is shuffled on
    // its own only when this list is null or hasSameOrder reports a different order, so a service
    // list already in this order keeps it. The choice is stored under PLAYLIST_MODE for
    // getShuffleMode.
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
      {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    // ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ only
    // by tint, inactive or active.
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      int color;
      switch (mode)
      {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // The service is told through setRepeatMode and the local list through its field; the mode is
    // stored under REPEAT_MODE for getRepeatMode.
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // The stored preference wins, and it defaults to SEQUENTIAL when unset. valueOf throws on an
    // unknown stored name rather than returning null, so the list and service fallbacks apply only
    // when no preferences object is returned.
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = this.getAppPreferences();
    if (prefs != null)
    {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null)
    {
      if (this.playlist != null)
      {
        mode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null)
      {
        mode = this.audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // Same order as getShuffleMode: the stored REPEAT_MODE first, defaulting to OFF, then the
    // list, the service and OFF.
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = this.getAppPreferences();

    if (prefs != null)
    {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (mode == null)
    {
      if (this.playlist != null)
      {
        mode = this.playlist.repeatMode;
      }
      else if (this.audioService != null)
      {
        mode = this.audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private SharedPreferences getAppPreferences()
  {
    // Both mode keys live in this named preference file, separate from the per-activity file used
    // by savePlaybackState.
    return this.getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", Context.MODE_PRIVATE);
  }

  private boolean canWriteSettings()
  {
    // Below API level M the permission is granted at install, so true is returned; from M on,
    // Settings.System.canWrite decides.
    boolean hasPermission = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      hasPermission = Settings.System.canWrite(this);
    }
    return hasPermission;
  }

  private void setAudioWithPermission(int sound, int index)
  {
    // Stores the request, then needs external-storage write permission. Without it, a rationale
    // dialog may come first, then the system prompt opens with the sound kind as request code and
    // the method returns, leaving the fields for onRequestPermissionsResult. With permission, the
    // sound is set at once and the fields are cleared.
    this.permissionRequest = sound;
    this.permissionTrackIndex = index;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        this.showRationaleDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses the stored permissionRequest as request code, because this callback runs
                  // after the method has returned.
                  ActivityCompat.requestPermissions(Audio147105.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio147105.this.permissionRequest);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  Audio147105.this.permissionRequest = -1;
                  Audio147105.this.permissionTrackIndex = -1;
                  break;
              }
            }},
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              permissionRequest = -1;
              permissionTrackIndex = -1;
            }});
        return;
      }

      ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
      return;
    }

    switch (sound)
    {
      case RINGTONE_REQUEST:
        this.setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION_SOUND_REQUEST:
        this.setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM_REQUEST:
        this.setSystemSound(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.permissionRequest = -1;
    this.permissionTrackIndex = -1;
  }

  private void requestWriteSettingsPermission(int sound, int index)
  {
    // Explains the need, then opens the system page where the user can let this app change system
    // settings. The outcome is checked in onActivityResult under WRITE_SETTINGS_CODE.
    this.permissionRequest = sound;
    this.permissionTrackIndex = index;

    this.showRationaleDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                Audio147105.this.startActivityForResult(intent, WRITE_SETTINGS_CODE);
              }
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio147105.this.permissionRequest = -1;
              Audio147105.this.permissionTrackIndex = -1;
              break;
          }
        }},
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          permissionRequest = -1;
          permissionTrackIndex = -1;
        }});
  }

  private void showRationaleDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // OK and Cancel share one listener, which tells them apart by its which argument; dismissing
    // with back goes to cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private boolean isPhoneCapable()
  {
    // Only PHONE_TYPE_NONE counts as incapable; without a TelephonyManager the device is treated
    // as capable.
    boolean capable = true;

    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null)
    {
      int type = telephonyManager.getPhoneType();
      if (type == TelephonyManager.PHONE_TYPE_NONE)
      {
        capable = false;
      }
    }
    return capable;
  }

  private String getNowPlayingText(AudioItem item)
  {
    // The title comes first, with artist, album and year in parentheses when present. For example,
    // title "Song", artist "A" and year "1999" give "Song (A, 1999)"; a shareable item then gets "
    // " and its URI. With no title, only the URI is used. The result is wrapped in the
    // listening_to string.
    String nowPlaying = "";

    if (item != null)
    {
      String title = item.title;

      if (title == null || title.length() <= 0)
      {
        if (item.uri != null && item.uri.length() > 0)
        {
          nowPlaying = item.uri;
        }
      }
      else
      {
        nowPlaying = title;

        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasArtist || hasAlbum || hasYear)
        {
          nowPlaying += " (";
          if (hasArtist)
          {
            nowPlaying += artist;
            if (hasAlbum)
            {
              nowPlaying += ", " + album;
            }
            if (hasYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            nowPlaying += album;
            if (hasYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (hasYear)
          {
            nowPlaying += year;
          }
          nowPlaying += ")";
        }

        if (item.isShareable())
        {
          if (nowPlaying.length() > 0)
          {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      }
    }

    nowPlaying = getString(R.string.listening_to, nowPlaying);
    return nowPlaying;
  }

  private void stopRefreshAnimation()
  {
    // Collapsing the refresh item's action view ends the spinner, and any parked request is
    // dropped.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  private void updateRefreshProgress()
  {
    // Expanding the action view shows progress. Before the menu exists, the request is parked in
    // progressWhenReady and replayed by onCreateOptionsMenu.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      this.progressWhenReady = false;
    }
    else
    {
      this.progressWhenReady = true;
    }
  }

  /**
   * The cache source given to new adapters: the bound cache service, or null while unbound.
   */
  private CacheSource loadTask;
  /**
   * The list this screen shows. Service sync and manager broadcasts replace it, and it may be the
   * same object the service holds.
   */
  private Playlist playlist;

  private void setSystemSound(int trackIndex, int ringtoneType)
  {
    // Checks, in order, mounted external storage, a list, a valid row, a non-live item, and a
    // telephony radio for ringtones, with one toast per failure. Otherwise the item, asset folder
    // and RingtoneManager type go to SetRingtoneService.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      AudioItem item = null;
      if (this.playlist != null)
      {
        if (playlist.isValidIndex(trackIndex))
        {
          item = this.playlist.getItem(trackIndex);
        }

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int ringtoneType)
  {
    String soundType = null;
    int resId = 0;
    // Maps the three RingtoneManager types to display names; any other type throws
    // IllegalArgumentException.
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    if (resId != 0)
    {
      soundType = getString(resId);
    }
    return soundType;
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int index = menuItem.getItemId();
    // An item id of -1 is not a row, so those selections go to super.
    if (index == -1)
    {
      return super.onContextItemSelected(menuItem);
    }

    Intent intent = null;
    switch (menuItem.getGroupId())
    {
      case MENU_GROUP_TRACK_INFO:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(index);
          if (item != null)
          {
            item.type.isLiveStream();
            // The progress dialog is shown first, and onPrepareDialog reads pendingItem to start
            // the matching fetch.
            this.pendingItem = item;
            this.showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      case MENU_GROUP_RINGTONE:
        if (this.ringtoneMenuEnabled)
        {
          // Write-settings permission is checked first. If it is missing, the settings page is
          // offered and the flow resumes in onActivityResult.
          if (canWriteSettings())
          {
            this.setAudioWithPermission(RINGTONE_REQUEST, index);
          }
          else
          {
            this.requestWriteSettingsPermission(RINGTONE_REQUEST, index);
          }
        }
        break;

      case MENU_GROUP_NOTIFICATION_SOUND:
        if (this.notificationMenuEnabled)
        {
          if (canWriteSettings())
          {
            this.setAudioWithPermission(NOTIFICATION_SOUND_REQUEST, index);
          }
          else
          {
            this.requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, index);
          }
        }
        break;

      case MENU_GROUP_ALARM_SOUND:
        if (this.alarmMenuEnabled)
        {
          if (canWriteSettings())
          {
            this.setAudioWithPermission(ALARM_REQUEST, index);
          }
          else
          {
            this.requestWriteSettingsPermission(ALARM_REQUEST, index);
          }
        }
        break;

      case MENU_GROUP_SHARE:
        if (this.shareMenuEnabled)
        {
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(index);
            if (item != null)
            {
              String nowPlaying = getNowPlayingText(item);
              if (nowPlaying.length() == 0)
              {
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;

      case MENU_GROUP_CACHE_AND_PLAY2:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(index);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream())
          {
            // Two PendingIntents are made with distinct request codes from RequestCodes.next(), so
            // the system does not match them as one. The outer one asks the playback service to
            // play this row of this list once the download ends; the inner one reloads the saved
            // list for it.
            int code = RequestCodes.next();

            Playlist queuePlaylist = this.playlist;
            String trackTitle = item.title;

            // Create a play intent that will fire when the track downloads.
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
            if (queuePlaylist != null)
            {
              serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", queuePlaylist.id);
            }
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Audio147105_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty())
            {
              serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", trackTitle);
            }
            Intent loadIntent = Audio147105_PlaylistManager.createLoadIntent(this, "Audio147105_playlist.json");
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            // Queue up the track for download.
            PendingIntent queueIntent = PendingIntent.getService(this, code, serviceIntent, 0);
            if (queueIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // Uses the bound cache service directly when it is available; otherwise a DOWNLOAD
            // intent with autoplay set carries the same request.
            if (this.cacheService != null)
            {
              this.cacheService.download(item.uri, false, true, queueIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", queueIntent);
              startService(downloadIntent);
            }

            getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Audio", "Play", "Audio147105");
          }
        }
        break;

      case MENU_GROUP_ADD_TO_QUEUE:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(index);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream())
          {
            // A plain download without autoplay, through the bound service or through a DOWNLOAD
            // intent.
            if (this.cacheService != null)
            {
              this.cacheService.download(item.uri, false);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;

      case MENU_GROUP_REMOVE_FROM_QUEUE2:
        if (this.playlist != null && this.cacheService != null)
        {
          AudioItem item = this.playlist.getItem(index);
          if (item != null)
          {
            this.cacheService.cancelDownload(item.uri);
          }
        }
        break;

      case MENU_GROUP_PLAY_TRACK2:
      case MENU_GROUP_PLAY_TRACK:
        playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Audio", "Play", "Audio147105");
        break;

      case MENU_GROUP_PAUSE_TRACK:
        // Pause, stop and reset act on the player only when the row is the service's current row
        // in this list.
        if (this.audioService != null && this.playlist != null)
        {
          boolean currentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
          if (currentTrack)
          {
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;

      case MENU_GROUP_STOP_TRACK:
        if (this.audioService != null && this.playlist != null)
        {
          boolean currentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
          if (currentTrack)
          {
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(stopIntent);
          }
        }
        break;

      case MENU_GROUP_RESET_TRACK:
        if (this.audioService != null && this.playlist != null)
        {
          // Resetting rewinds the player for the current row and clears stored progress for any
          // row; rows that are not current need the cache service.
          boolean update = false;
          boolean currentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
          if (currentTrack)
          {
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null)
            {
              this.cacheService.setProgress(this.playlist.getItemUri(index), 0);
            }
            update = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setProgress(this.playlist.getItemUri(index), 0);
            update = true;
          }
          if (update)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case MENU_GROUP_DELETE_FROM_CACHE2:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(index);
          if (item != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.deleteCache(item.uri);
            }
            else
            {
              Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  @Override
  protected void onStop()
  {
    // Undoes onStart. It saves the list when it is expandable and the manager is not already
    // saving or expanding, cancels the sync task, unbinds both services and unregisters all four
    // receivers.
    super.onStop();

    // Only save playlist if we haven't requested a save after
    // refreshing.
    if (this.playlistExpandable && !Audio147105_PlaylistManager.isSavingOrExpanding(this))
    {
      this.savePlaylist();
    }

    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    if (this.serviceBound)
    {
      unbindService(connection);
      this.serviceBound = false;
      this.bindRequested = false;
    }

    if (this.audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if (this.ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    if (this.cacheBound)
    {
      unbindService(cacheConnection);
      this.cacheBound = false;
    }

    if (this.cacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }

    // Dropping cached views forces fresh lookups on the next start.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  private void applyThemeColors(int theme)
  {
    // -1 means no colour was given: the text colour of the toolbar theme attribute becomes the
    // active colour, or the previous value stays when there is no such theme.
    if (theme == -1)
    {
      int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        theme = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeId));
        this.activeColor = theme;
      }
    }
    else
    {
      this.activeColor = theme;
    }

    // The inactive colour is derived from the active one through the toolbar theme, or equals it
    // when there is no such theme.
    this.inactiveColor = this.activeColor;
    {
      int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, themeId), this.activeColor);
      }
    }

    {
      // The transport buttons and the time and title text take the active colour; the two mode
      // indicators take the inactive one until their update methods retint them.
      ImageView indicator = (ImageView)this.findViewById(R.id.play);
      if (indicator != null)
      {
        indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      ImageView indicator = (ImageView)this.findViewById(R.id.pause);
      if (indicator != null)
      {
        indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if (textView != null)
      {
        textView.setTextColor(this.activeColor);
      }
    }

    {
      TextView textView = (TextView)this.findViewById(R.id.time_current);
      if (textView != null)
      {
        textView.setTextColor(this.activeColor);
      }
    }

    {
      ImageView prev = (ImageView)this.findViewById(R.id.prev);
      if (prev != null)
      {
        prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      ImageView next = (ImageView)this.findViewById(R.id.next);
      if (next != null)
      {
        next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
        shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }

    {
      ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
        repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }

    TextView textView = (TextView)this.findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(this.activeColor);
    }
  }
}
