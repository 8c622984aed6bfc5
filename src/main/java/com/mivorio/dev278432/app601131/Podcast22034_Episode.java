/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar, time
 * labels, a status line and download and cache actions. onStart binds an AudioService for playback
 * and an AudioCacheService for download state and per-URI saved positions, and registers three
 * local broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. Each receiver reacts only to broadcasts about the episode at trackIndex. User actions
 * come from the button listeners, a long-press context menu and the options menu. These start
 * playback by sending intents to AudioService, or ask the cache to download a file and then play
 * it.
 */
package com.mivorio.dev278432.app601131;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev278432.app601131.AudioService.PlayerState;
import com.mivorio.dev278432.app601131.CacheItem.CacheState;

import java.util.Date;

public class Podcast22034_Episode extends MivorioActivity {
  /**
   * Static, so every instance of this screen shares it. The context menu offers its two download
   * entries only while this is true.
   */
  private static boolean cacheEnabled = true;
  /**
   * One checker shared by all instances. isParentReachable asks it whether the "material" parent
   * can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * -1 means not yet resolved. onCreate looks it up by the Podcast22034 class name, and loadTrack
   * uses it to build the analytics category.
   */
  int sectionId = -1;
  /**
   * Index into playlist of the shown episode; -1 means none is loaded. Only loadTrack sets it, and
   * only when the playlist has an item at that index. It is saved under "Track" across recreation.
   */
  private int trackIndex = -1;
  private View buttonsView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ProgressBar downloadProgress;
  private TextView statusTextView;
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * When false, onCreateOptionsMenu removes the share item instead of pinning it as an action.
   */
  private boolean shareEnabled = true;
  /**
   * Flipped by the blinker runnable on every tick, so the current-time label alternates between
   * visible and invisible.
   */
  private boolean blinkOn;
  /**
   * Primary swatch color from onToolbarSwatchReady. It becomes the background of the controls bar
   * and the episode header.
   */
  private int toolbarColor;
  /**
   * Null until onStart, onNewIntent or the audio service connection supplies one. It may be
   * swapped for the service's own instance when isSamePlaylist says they match.
   */
  private Playlist playlist = null;
  private AudioService audioService;
  /**
   * Mode used by the play button and the plain "play" context entry. onStart reloads it from
   * PodcastPreferences, so a change made there applies on return.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  private AudioCacheService cacheService;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Runs the delayed status restore that follows a DELETED cache broadcast.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Color applied to the control icons and labels. applyToolbarColor replaces it, either with an
   * explicit color or with the toolbar theme's text color.
   */
  private int tintColor = 0xdfffffff;
  /**
   * The same two listener instances are set on the buttons themselves and swapped onto the buttons
   * container by updateControls.
   */
  private Podcast22034_Episode.PlayClickListener playClickListener = new Podcast22034_Episode.PlayClickListener();
  private Podcast22034_Episode.PauseClickListener pauseClickListener = new Podcast22034_Episode.PauseClickListener();
  /**
   * audioBound turns true only in onServiceConnected. audioBindRequested is set before
   * bindService, so onStart and startAudioService do not issue a second bind while one is pending.
   * onStop clears both flags.
   */
  private boolean audioBound = false;
  private boolean audioBindRequested = false;
  /**
   * Same pair of flags for the cache service connection, with the same meaning and the same reset
   * in onStop.
   */
  private boolean cacheBound = false;
  private boolean cacheBindRequested = false;
  /**
   * Looked up lazily and set to null in onStop, so it is found again after the activity restarts.
   */
  private SeekBar seekBar;

  /**
   * Looks up the seek bar on first use and caches it in the field. It may still return null if the
   * layout lacks the view, so callers check the result before using the field directly.
   */
  private SeekBar getSeekBar() {
    if(this.seekBar == null) {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    }

    return this.seekBar;
  }

  /**
   * Prefers the cache's own status for a URI over the caller's guess. For example, if the cache
   * reports DOWNLOADED, that is returned. If the cache reports NONE, or no cache service is bound,
   * the fallback is returned, such as PLAYING.
   */
  private CacheState resolveCacheState(String uri, CacheState fallback) {
    CacheState cacheState = this.cacheService != null?this.cacheService.getStatus(uri):CacheState.NONE;
    if(cacheState != CacheState.NONE) {
      return cacheState;
    } else {
      return fallback;
    }
  }

  /**
   * A color of -1 means "use the toolbar theme's text color". If the theme attribute resolves to
   * 0, tintColor keeps its previous value. The resulting tint then goes to the play and pause
   * icons and to the current time, status, total time, track and date labels; each view is skipped
   * if it is absent.
   */
  private void applyToolbarColor(int color) {
    if(color == -1) {
      int attrId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
      if(attrId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, attrId));
        this.tintColor = color;
      }
    } else {
      this.tintColor = color;
    }

    ImageView view = (ImageView)this.findViewById(R.id.play);
    if(view != null) {
      // SRC_IN keeps the icon's shape but replaces its pixels with the tint color.
      view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)this.findViewById(R.id.pause);
    if(view != null) {
      view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)this.findViewById(R.id.time_current);
    if(textView != null) {
      textView.setTextColor(this.tintColor);
    }

    textView = (TextView)this.findViewById(R.id.status_text);
    if(textView != null) {
      textView.setTextColor(this.tintColor);
    }

    textView = (TextView)this.findViewById(R.id.time_total);
    if(textView != null) {
      textView.setTextColor(this.tintColor);
    }

    textView = (TextView)this.findViewById(R.id.track_text);
    if(textView != null) {
      textView.setTextColor(this.tintColor);
    }

    textView = (TextView)this.findViewById(R.id.date_text);
    if(textView != null) {
      textView.setTextColor(this.tintColor);
    }

  }

  /**
   * Calls startService every time, so the service keeps running after this screen unbinds. A bind
   * is issued only when none exists yet. When already bound, onServiceConnected will not fire
   * again, so the UI is synced right away.
   */
  private void startAudioService(Intent audioService) {
    this.startService(audioService);
    if(!this.audioBound) {
      this.audioBindRequested = true;
      this.bindService(audioService, this.audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      this.syncPlaybackUi();
    }

  }

  /**
   * Skips ids already in the menu, so a branch that re-adds an entry does not create a duplicate.
   * Items use group 0 and order 0.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
    if(menu.findItem(itemId) == null) {
      menu.add(0, itemId, 0, titleRes);
    }

  }

  /**
   * Shows the state's own label for most states, for example PAUSED. STOPPED and READY clear the
   * text instead. The status view is looked up lazily and the method does nothing if the view is
   * absent.
   */
  private void setCacheStatus(CacheState state) {
    if(this.statusTextView == null) {
      this.statusTextView = (TextView)this.findViewById(R.id.status_text);
    }

    if(this.statusTextView != null) {
      if(state != CacheState.STOPPED && state != CacheState.READY) {
        this.statusTextView.setText(state.getLabel(this));
      } else {
        this.statusTextView.setText("");
      }
    }

  }

  /**
   * Maps a player state onto the controls, blinker and status line. Playing syncs the seek bar
   * with the service, which also starts the position updater, and shows the cache status with
   * PLAYING as fallback. Paused stops the blinker and shows PAUSED. Stopped zeroes the bar.
   * Preparing shows "buffering" only when the item will be fetched from the network. Any other
   * state changes only the buttons.
   */
  private void applyPlayerState(PlayerState state) {
    CacheState cacheState;
    // Only Playing shows the pause button; every other state shows play.
    this.updateControls(state == PlayerState.Playing);
    if(state == PlayerState.Playing) {
      this.syncPlaybackUi();
      this.startBlinker();
      cacheState = this.resolveCacheState(this.getCurrentUri(), CacheState.PLAYING);
      this.setCacheStatus(cacheState);
    } else if(state == PlayerState.Paused) {
      this.stopBlinker();
      this.setCacheStatus(CacheState.PAUSED);
    } else if(state == PlayerState.Stopped) {
      this.resetSeekBar();
      this.startBlinker();
      cacheState = this.resolveCacheState(this.getCurrentUri(), CacheState.STOPPED);
      this.setCacheStatus(cacheState);
    } else if(state == PlayerState.Preparing) {
      this.startBlinker();
      if(this.playlist != null) {
        AudioItem item = this.playlist.getItem(this.trackIndex);
        // Buffering is shown only for a downloadable item that is not already cached, or when no
        // cache service is bound to check.
        if(item != null && item.isDownloadable() && (this.cacheService == null || !this.cacheService.isCached(item.uri))) {
          this.setStatusMessage(this.getString(R.string.buffering));
        }
      }
    }

  }

  /**
   * Starts the shown episode along one of three routes. Local files and assets play directly. A
   * remote downloadable item plays from the cache if already cached, streams if the mode is
   * STREAM, and otherwise is queued for download with a play intent attached. Nothing happens
   * without a playlist or a valid trackIndex.
   */
  private void playCurrentTrack(PlaybackMode playerType) {
    if(this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
      // The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX extra
      // refers to this playlist's items.
      if(this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        this.audioService.setAutoPlay(true);
      }

      AudioItem item = this.playlist.getItem(this.trackIndex);
      if(item != null) {
        if(!item.isLocalFile() && !item.isAsset()) {
          if(!item.isLiveStream() && item.isDownloadable()) {
            Intent intent;
            int position;
            // Without a bound cache service there is no way to tell cached from uncached, so the
            // user gets a toast and nothing plays.
            if(this.cacheService == null) {
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else if(this.cacheService.isCached(item.uri)) {
              intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
              intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", this.trackIndex);
              intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
              // The start point is whatever the seek bar shows: a value restored from the cache or
              // set by a drag. The bar's max is durationSeconds × 1000, so a bar at 90000 on a
              // 1800-second item asks for a start at 90000 of 1800000. The same value is stored as
              // the item's progress.
              position = this.getSeekPosition();
              intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", position);
              this.cacheService.setProgress(item.uri, position);
              this.setCacheStatus(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()?CacheState.STREAMING:CacheState.PLAYING);
              this.startAudioService(intent);
            } else {
              // Streaming mode plays the remote URI without downloading it. The status shows
              // PLAYING only if the service is already on a cached copy of this file, and
              // STREAMING otherwise.
              if(playerType == PlaybackMode.STREAM) {
                intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                position = this.getSeekPosition();
                intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", position);
                this.cacheService.setProgress(item.uri, position);
                this.setCacheStatus(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingCachedFile()?CacheState.PLAYING:CacheState.STREAMING);
                this.startAudioService(intent);
              } else if(this.canDownload(item.uri)) {
                String location = item.uri;
                if(location != null && location.length() > 0) {
                  // Downloads need external storage; without it the user gets a toast and nothing
                  // is queued.
                  if(NetworkState.isStorageAvailable()) {
                    // The current bar position is stored first, so the autoplay that follows the
                    // download can start from it.
                    this.cacheService.setProgress(item.uri, this.getSeekPosition());
                    // The autoplay flag goes with the play intent the cache service sends once the file is in. A false
                    // return means the download was not started, and the user sees a long toast.
                    if(!this.cacheService.download(location, false, true, Podcast22034.buildPlayIntent(this, this.playlist, this.trackIndex, item.title, RequestCodes.next()))) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
        } else {
          // Local files and assets need no cache check. If a cache service exists, it still
          // records the start position for the URI.
          Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
          intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", this.trackIndex);
          intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
          int position = this.getSeekPosition();
          intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", position);
          if(this.cacheService != null) {
            this.cacheService.setProgress(item.uri, position);
          }
          this.setCacheStatus(CacheState.PLAYING);
          this.startAudioService(intent);
        }
      }
    }

  }

  /**
   * Shows exactly one of play or pause: pause while playing, play otherwise. The buttons container
   * gets the matching listener, so a tap on the container does what the visible button would do.
   * Views are looked up lazily and skipped if absent.
   */
  private void updateControls(boolean playing) {
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.buttonsView == null) {
      this.buttonsView = this.findViewById(R.id.buttons);
    }

    if(this.buttonsView != null) {
      View.OnClickListener button = playing?this.pauseClickListener:this.playClickListener;
      this.buttonsView.setOnClickListener(button);
    }

    if(this.playButton != null) {
      // 8 and 0 are View.GONE and View.VISIBLE.
      this.playButton.setVisibility(playing?8:0);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setVisibility(playing?0:8);
    }

  }

  /**
   * False without a cache service. Otherwise false while the URI is QUEUED, DOWNLOADING,
   * DOWNLOADED or PLAYING, and true for any other status, such as NONE, CANCELLED or ERROR.
   */
  private boolean canDownload(String uri) {
    if(this.cacheService == null) {
      return false;
    } else {
      CacheState state = this.cacheService.getStatus(uri);
      return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }
  }

  /**
   * Makes trackIndex point at the given item and refills the whole screen from it. The index is
   * ignored when there is no playlist or no item at that position. The steps run in this order:
   * texts, cache status, saved position, duration, menus, and then the live player state, which
   * can override the saved position.
   */
  private void loadTrack(int trackIndex) {
    if(this.playlist != null) {
      AudioItem item = this.playlist.getItem(trackIndex);
      if(item != null) {
        this.trackIndex = trackIndex;
        String pubDate = "";
        // A missing or empty pubDate leaves the string empty, so the date view is hidden below.
        if(item.pubDate != null && item.pubDate.length() > 0) {
          Date date = DateParser.parse(item.pubDate);
          Date now = new Date();
          if(date != null) {
            // The relative date ("2 days ago") uses a minimum resolution of one minute.
            // A pubDate that DateParser cannot parse is shown as the raw string instead.
            pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            pubDate = item.pubDate;
          }
        }

        String title = item.title;
        String description = item.description;
        TextView textView = (TextView)this.findViewById(R.id.title_text);
        if(textView != null) {
          textView.setText(title);
        }

        textView = (TextView)this.findViewById(R.id.track_text);
        String text;
        if(this.trackIndex != -1 && this.playlist != null) {
          // The index is shown 1-based. Index 0 in a 12-item playlist passes 1 and 12 to the
          // x_of_y format.
          text = this.getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
          if(textView != null) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
          }
        } else if(textView != null) {
          textView.setVisibility(View.GONE);
        }

        textView = (TextView)this.findViewById(R.id.date_text);
        if(pubDate != null && pubDate.length() > 0) {
          if(textView != null) {
            textView.setText(pubDate);
            textView.setVisibility(View.VISIBLE);
          }
        } else if(textView != null) {
          textView.setVisibility(View.GONE);
        }

        textView = (TextView)this.findViewById(R.id.description_text);
        if(textView != null) {
          // A null description shows the no_description text instead of an empty view.
          text = description != null?description:this.getString(R.string.no_description);
          textView.setText(text);
        }

        TextView artistView = (TextView)this.findViewById(R.id.artist_heading);
        View artistLine = this.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.findViewById(R.id.artist_text);
        // With artist set to the empty string, the else branch runs and hides the artist heading,
        // line and text.
        String artist = "";
        if(artist.length() > 0) {
          if(artistView != null) {
            artistView.setVisibility(View.VISIBLE);
          }

          if(artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if(artistText != null) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if(artistView != null) {
            artistView.setVisibility(View.GONE);
          }

          if(artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if(artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        // The status line is refreshed first. The download progress bar is hidden unless this item
        // is downloading, so a bar left from another episode disappears.
        this.refreshCacheStatus(item.uri);
        String uri = item.uri;
        CacheState status = this.cacheService != null?this.cacheService.getStatus(uri):CacheState.NONE;
        if(status != CacheState.DOWNLOADING) {
          this.hideDownloadProgress();
        }

        // The saved position for the URI is applied here. For the track the service is playing,
        // the state sync below replaces it with the live position.
        this.restoreProgress(item.uri);
        // The total time and the seek bar max come from the feed duration only when it is
        // positive; 1800 seconds gives a max of 1800000. Otherwise both keep their previous values
        // until the service reports a duration.
        if(item.durationSeconds > 0) {
          String formattedTime = TimeFormatter.formatDuration(item.durationSeconds);
          this.setTotalTime(formattedTime);
          if(this.getSeekBar() != null) {
            this.seekBar.setMax(item.durationSeconds * 1000);
          }
        }

        // Both menu helpers do nothing until onCreateOptionsMenu has stored the item references.
        this.updateGotoItem();
        this.updateDownloadMenu();
        // Mirrors applyPlayerState, but drives the buttons from isPlaying() rather than from the
        // state. Keep the two in step when either changes.
        if(this.audioService != null) {
          this.updateControls(this.audioService.isPlaying());
          PlayerState state = this.audioService.getState();
          if(state == PlayerState.Playing) {
            this.syncPlaybackUi();
            this.startBlinker();
            status = this.resolveCacheState(this.getCurrentUri(), CacheState.PLAYING);
            this.setCacheStatus(status);
          } else if(state == PlayerState.Paused) {
            this.stopBlinker();
            this.setCacheStatus(CacheState.PAUSED);
          } else if(state == PlayerState.Stopped) {
            this.resetSeekBar();
            this.startBlinker();
            status = this.resolveCacheState(this.getCurrentUri(), CacheState.STOPPED);
            this.setCacheStatus(status);
          } else if(state == PlayerState.Preparing) {
            this.startBlinker();
            if(this.playlist != null) {
              AudioItem currentItem = this.playlist.getItem(this.trackIndex);
              if(currentItem != null && currentItem.isDownloadable() && (this.cacheService == null || !this.cacheService.isCached(currentItem.uri))) {
                this.setStatusMessage(this.getString(R.string.buffering));
              }
            }
          }
        }

        this.getActivityTitleForAnalytics();
        // The analytics category combines the screen type with the activity name for sectionId,
        // for example "Podcast (<name>)".
        String activityType = "Podcast (" + AppUtils.getActivityName(this, this.sectionId) + ")";
        Analytics.trackEventWithCategory(activityType, "Show Track", title);
      }
    }

  }

  /**
   * True whenever the bound service holds the same playlist, whatever track it is on and whether
   * or not it is playing.
   */
  private boolean isCurrentPlaylistPlaying() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * QUEUED or DOWNLOADING count as queued; this is what offers "cancel download" in the context
   * menu.
   */
  private boolean isQueued(String uri) {
    if(this.cacheService == null) {
      return false;
    } else {
      CacheState status = this.cacheService.getStatus(uri);
      return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }
  }

  /**
   * True when the service holds this playlist and its track index matches the shown one. The
   * player state is not checked, so paused or stopped on this track also counts.
   */
  private boolean isCurrentTrackPlaying() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
  }

  /**
   * Null or empty URIs never match. This keeps an empty getCurrentUri from matching a broadcast
   * that lacks the extra.
   */
  private boolean isCurrentFile(String uri) {
    return uri != null && uri.length() > 0 && uri.equals(this.getCurrentUri());
  }

  /**
   * Acts only when the service is on this exact track. The cache status is set to PAUSED before
   * the PAUSE action is sent through startService.
   */
  private void pausePlayback() {
    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
      if(this.cacheService != null) {
        this.cacheService.setStatus(this.getCurrentUri(), CacheState.PAUSED);
      }

      Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
      this.startService(intent);
    }

  }

  private void setStatusMessage(String message) {
    if(this.statusTextView == null) {
      this.statusTextView = (TextView)this.findViewById(R.id.status_text);
    }

    if(this.statusTextView != null) {
      this.statusTextView.setText(message);
    }

  }

  /**
   * Returns 0 when the seek bar is absent, so playback then starts from the beginning.
   */
  private int getSeekPosition() {
    return this.getSeekBar() != null?this.getSeekBar().getProgress():0;
  }

  /**
   * Leaves the status line unchanged when no cache service is bound.
   */
  private void refreshCacheStatus(String uri) {
    if(this.cacheService != null) {
      CacheState state = this.cacheService.getStatus(uri);
      this.setCacheStatus(state);
    }

  }

  /**
   * Returns "" when there is no playlist or no item at trackIndex. Receivers compare incoming URIs
   * against this value.
   */
  private String getCurrentUri() {
    if(this.playlist != null) {
      AudioItem item = this.playlist.getItem(this.trackIndex);
      if(item != null) {
        return item.uri;
      }
    }

    return "";
  }

  /**
   * Applies only positive saved positions. Zero or no saved value leaves the bar and label as they
   * are rather than resetting them.
   */
  private void restoreProgress(String uri) {
    if(this.cacheService != null) {
      int position = this.cacheService.getProgress(uri);
      if(position > 0 && this.getSeekBar() != null) {
        this.seekBar.setProgress(position);
        String formattedTime = TimeFormatter.formatPosition(position);
        this.setCurrentTime(formattedTime);
      }
    }

  }

  private void hideDownloadProgress() {
    if(this.downloadProgress == null) {
      this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
    }

    if(this.downloadProgress != null) {
      this.downloadProgress.setVisibility(View.GONE);
    }

  }

  private void setTotalTime(String totalTime) {
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }

    if(this.totalTimeView != null) {
      this.totalTimeView.setText(totalTime);
    }

  }

  /**
   * Shows "go to current track" when the service is bound, a track is loaded, the service holds
   * this playlist and that playlist's current index differs from the shown one. For example,
   * viewing track 3 while track 5 plays shows the item. The menu is invalidated only when
   * visibility actually changes.
   */
  private void updateGotoItem() {
    if(this.gotoTrackItem != null) {
      boolean visible = this.gotoTrackItem.isVisible();
      boolean shouldShow = false;
      if(this.audioService != null && this.trackIndex != -1) {
        if(this.isCurrentPlaylistPlaying() && this.playlist != null && this.playlist.getCurrentIndex() != this.trackIndex) {
          shouldShow = true;
        } else {
          shouldShow = false;
        }
      } else {
        shouldShow = false;
      }

      if(visible != shouldShow) {
        this.gotoTrackItem.setVisible(shouldShow);
        this.supportInvalidateOptionsMenu();
      }
    }

  }

  private void setCurrentTime(String currentTime) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(currentTime);
    }

  }

  /**
   * Sets each item's visibility and invalidates the menu once if any item changed. Download needs
   * a downloadable, uncached item that canDownload allows. Cancel needs a downloadable, uncached
   * item that is DOWNLOADING. Delete needs a downloadable item that is cached. Without a cache
   * service or a playlist, all three are hidden.
   */
  private void updateDownloadMenu() {
    boolean changed = false;
    if(this.cacheService != null && this.playlist != null) {
      String uri = this.getCurrentUri();
      AudioItem currentItem = this.playlist.getItem(this.trackIndex);
      boolean downloadable = currentItem != null && currentItem.isDownloadable() && !this.cacheService.isCached(uri);
      boolean visible;
      if(this.downloadItem != null) {
        boolean wasVisible = this.downloadItem.isVisible();
        visible = downloadable && this.canDownload(uri);
        if(wasVisible != visible) {
          this.downloadItem.setVisible(visible);
          changed = true;
        }
      }

      if(this.cancelDownloadItem != null) {
        boolean wasVisible = this.cancelDownloadItem.isVisible();
        visible = downloadable && this.cacheService != null && this.cacheService.getStatus(uri) == CacheState.DOWNLOADING;
        if(wasVisible != visible) {
          this.cancelDownloadItem.setVisible(visible);
          changed = true;
        }
      }

      if(this.deleteItem != null) {
        boolean wasVisible = this.deleteItem.isVisible();
        visible = currentItem != null && currentItem.isDownloadable() && this.cacheService.isCached(this.getCurrentUri());
        if(wasVisible != visible) {
          this.deleteItem.setVisible(visible);
          changed = true;
        }
      }
    } else {
      if(this.downloadItem != null && this.downloadItem.isVisible()) {
        this.downloadItem.setVisible(false);
        changed = true;
      }

      if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
        this.cancelDownloadItem.setVisible(false);
        changed = true;
      }

      if(this.deleteItem != null && this.deleteItem.isVisible()) {
        this.deleteItem.setVisible(false);
        changed = true;
      }
    }

    if(changed) {
      this.supportInvalidateOptionsMenu();
    }

  }

  /**
   * Sets the bar to 0 and the label to "0:00". The label is reset even when the seek bar is
   * absent.
   */
  private void resetSeekBar() {
    if(this.seekBar == null) {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    }

    if(this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    this.setCurrentTime("0:00");
  }

  /**
   * Always finds the seek bar again, since onStop drops it. If the service is on this track, the
   * bar takes the live duration and position and, while playing, starts the one-second position
   * updater. Otherwise it shows the cache's saved position. Either way the drag listener is
   * reinstalled and the buttons are updated.
   */
  private void syncPlaybackUi() {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if(this.seekBar != null && this.audioService != null) {
      boolean isCurrentTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
      // hasTrack guards the case where the service is bound but has nothing loaded; the saved
      // position is shown instead.
      if(this.audioService.hasTrack() && isCurrentTrack) {
        this.seekBar.setMax(this.audioService.getDuration());
        int position = this.audioService.getCurrentPosition();
        if(position > 0) {
          this.seekBar.setProgress(position);
          String currentTime = TimeFormatter.formatPosition(position);
          this.setCurrentTime(currentTime);
        } else {
          this.seekBar.setProgress(0);
          this.setCurrentTime("0:00");
        }

        int duration = this.audioService.getDuration();
        // A duration of zero or less shows "0:00" instead of formatting it.
        String s = duration > 0?TimeFormatter.formatPosition(duration):"0:00";
        this.setTotalTime(s);
        if(this.audioService.isPlaying()) {
          // Starts the update loop. positionUpdater reposts itself every 1000 ms while playback
          // continues.
          this.seekBar.postDelayed(this.positionUpdater, 1000L);
        }
      } else {
        AudioItem item = null;
        if(this.playlist != null) {
          item = this.playlist.getItem(this.trackIndex);
        }

        if(this.cacheService != null && item != null) {
          int position = this.cacheService.getProgress(item.uri);
          if(position > 0) {
            this.seekBar.setProgress(position);
            String formattedTime = TimeFormatter.formatPosition(position);
            this.setCurrentTime(formattedTime);
          } else {
            this.seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }
        } else {
          // Without a cache service or an item, only the bar is zeroed; the time label keeps its
          // text.
          this.seekBar.setProgress(0);
        }
      }

      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags act here. Programmatic setProgress calls from the updater and from
          // broadcasts pass fromUser false, so they do not loop back into seekTo.
          if(fromUser && Podcast22034_Episode.this.audioService != null) {
            boolean isCurrentTrack = Podcast22034_Episode.this.playlist != null && Podcast22034_Episode.this.playlist.isSamePlaylist(Podcast22034_Episode.this.audioService.getPlaylist()) && Podcast22034_Episode.this.audioService.currentTrackIndex == Podcast22034_Episode.this.trackIndex;
            // The service is moved only when it is on this track. Otherwise the drag just sets the
            // stored progress, which playCurrentTrack later reads as the start point.
            if(isCurrentTrack) {
              Podcast22034_Episode.this.audioService.seekTo(progress);
            }

            String currentTime = TimeFormatter.formatPosition(progress);
            Podcast22034_Episode.this.setCurrentTime(currentTime);
            if(Podcast22034_Episode.this.cacheService != null) {
              Podcast22034_Episode.this.cacheService.setProgress(Podcast22034_Episode.this.getCurrentUri(), progress);
            }
          }

        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // Pause shows only when the service is playing and is on this track.
      this.updateControls(this.audioService.isPlaying() && isCurrentTrack);
    }

  }

  /**
   * A null blinker makes this a no-op. Stopping leaves the label in whatever visibility the last
   * tick set.
   */
  private void stopBlinker() {
    if(this.blinker != null) {
      this.blinker.stop();
    }

  }

  /**
   * Does nothing until setCurrentTime has looked up currentTimeView. The label is forced visible
   * as the blinker starts.
   */
  private void startBlinker() {
    if(this.blinker != null && this.currentTimeView != null) {
      this.blinker.start();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }

  }

  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Podcast22034_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isDetailActivity() {
    return true;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Lists the class names the base activity treats as possible parents of this screen.
   */
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Finishes explicitly before the default back handling runs.
   */
  public void onBackPressed() {
    this.finish();
    super.onBackPressed();
  }

  /**
   * Handles the context menu ids added by onCreateContextMenu: 11 download and play, 12 download,
   * 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. The cases
   * that break rather than return (14, 15, and 11 when an item exists) reach the Play analytics
   * event at the end.
   */
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    switch(item.getItemId()) {
    case 11:
      if(this.playlist != null) {
        AudioItem currentItem = this.playlist.getItem(this.trackIndex);
        if(currentItem != null) {
          int requestId = RequestCodes.next();
          PendingIntent playIntent = Podcast22034.buildPlayIntent(this, this.playlist, this.trackIndex, currentItem.title, requestId);
          // A bound cache service is called directly. Otherwise the same request goes as a
          // DOWNLOAD intent carrying AUTOPLAY and the pending play intent, which starts the
          // service if needed.
          if(this.cacheService != null) {
            this.cacheService.download(this.getCurrentUri(), false, true, playIntent);
          } else {
            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", this.getCurrentUri());
            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
            this.startService(intent);
          }

          break;
        }
      }

      return true;
    case 12:
      if(this.cacheService != null) {
        // A plain download carries no autoplay, unlike id 11.
        this.cacheService.download(this.getCurrentUri(), false);
      } else {
        intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", this.getCurrentUri());
        intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
        this.startService(intent);
      }

      return true;
    case 13:
      if(this.cacheService != null) {
        this.cacheService.cancelDownload(this.getCurrentUri());
      }

      return true;
    case 14:
      // Stream always uses STREAM mode, whatever the preference. Play uses the preferred mode in
      // playerType.
      this.playCurrentTrack(PlaybackMode.STREAM);
      break;
    case 15:
      this.playCurrentTrack(this.playerType);
      break;
    case 16:
      if(this.isCurrentTrackPlaying()) {
        this.pausePlayback();
      }

      return true;
    case 17:
      if(this.isCurrentPlaylistPlaying()) {
        intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
        this.startService(intent);
      }

      return true;
    case 18:
      if(this.isCurrentPlaylistPlaying()) {
        // Rewinds whenever the service holds this playlist, even if it is on another track. The
        // stored progress is zeroed for the playlist's current item. The bar is reset only when
        // that item is the one shown.
        this.audioService.seekTo(0);
        if(this.cacheService != null && this.playlist != null) {
          AudioItem currentItem = this.playlist.getCurrentItem();
          if(currentItem != null) {
            this.cacheService.setProgress(currentItem.uri, 0);
          }
        }

        if(this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
          this.seekBar.setProgress(0);
          this.setCurrentTime("0:00");
        }
      }

      return true;
    case 19:
      if(this.cacheService != null) {
        this.cacheService.deleteCache(this.getCurrentUri());
      } else {
        intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", this.getCurrentUri());
        this.startService(intent);
      }

      return true;
    default:
      return super.onContextItemSelected(item);
    }

    this.getActivityTitleForAnalytics();
    Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22034");
    return true;
  }

  /**
   * The controls stub is inflated in place. setInflatedId(View.NO_ID) leaves the inflated view with
   * the id from its own layout.
   */
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    // Obtained here because onStart registers the receivers through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Podcast22034_activity_title);
    // If inflating the stub yields no view, the stub is hidden so it takes no space.
    ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
    if(musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.episode_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflated = musicControlsStub.inflate();
      if(inflated == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    // Each control both handles taps and opens the context menu on long press.
    if(this.playButton != null) {
      this.playButton.setOnClickListener(this.playClickListener);
      this.registerForContextMenu(this.playButton);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this.pauseClickListener);
      this.registerForContextMenu(this.pauseButton);
    }

    if(this.buttonsView == null) {
      this.buttonsView = this.findViewById(R.id.buttons);
    }

    if(this.buttonsView != null) {
      this.registerForContextMenu(this.buttonsView);
    }

    // Resolved only once; a value already set is kept.
    if(this.sectionId == -1) {
      this.sectionId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22034");
    }

    // "Track" matches the key written in onSaveInstanceState.
    if(savedState != null) {
      this.trackIndex = savedState.getInt("Track");
      if(this.playlist != null && this.trackIndex != -1) {
        this.loadTrack(this.trackIndex);
      }
    }

    if(this.playlist != null && this.trackIndex == -1) {
      Intent intent = this.getIntent();
      if(intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast22034_PlaylistManager.getCurrentPlaylist();
        this.loadTrack(index);
      }
    }

    // Loads a banner into contentAdLayout; onDelayedAdLoad repeats this later.
    AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    this.setVolumeControlStream(3);
    // -1 selects the theme's toolbar text color as the tint.
    this.applyToolbarColor(-1);
  }

  /**
   * Builds the menu from the current cache and player state. Without both a cache service and a
   * playlist, only the header is set. A downloadable, uncached item gets download, cancel, stream,
   * pause and stop entries as its state allows; any other item gets play, pause and stop. Rewind
   * and delete are then added by bar position and cache status.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if(menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      CacheState cacheState;
      if(this.cacheService != null && this.playlist != null) {
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if(item != null && item.isDownloadable() && !this.cacheService.isCached(this.getCurrentUri())) {
          if(cacheEnabled) {
            if(this.canDownload(this.getCurrentUri())) {
              addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
              addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
          }

          if(this.isQueued(this.getCurrentUri())) {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
          }

          boolean canStream = false;
          if(this.cacheService != null) {
            cacheState = this.cacheService.getStatus(this.getCurrentUri());
            // Streaming is offered only when the URI is in none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED.
            canStream = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED;
          }

          if(canStream) {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
          }

          if(this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }

          if(this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        } else if(this.audioService == null) {
          if(!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        } else {
          if(!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }

          if(this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }

          if(this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }

        // Rewind is offered only when the cached seek bar shows a position above zero.
        if(this.seekBar != null && this.seekBar.getProgress() > 0) {
          addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        if(this.cacheService.isCached(this.getCurrentUri())) {
          addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
      }

    }
  }

  /**
   * Keeps references to the goto, download, cancel and delete items, so updateGotoItem and
   * updateDownloadMenu can toggle them later. When sharing is enabled, the share item is always
   * shown as an action with a share icon; otherwise it is removed.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = this.getMenuInflater();
    mi.inflate(R.menu.podcast_episode_options_menu, menu);
    this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    if(this.shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(mi, menu, true);
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * setIntent makes later getIntent calls see this intent. The playlist is replaced only when the
   * manager returns one, and a TRACK_INDEX of -1 keeps the current episode.
   */
  protected void onNewIntent(Intent intent) {
    if(intent != null) {
      this.setIntent(intent);
      Playlist playlist = Podcast22034_PlaylistManager.getCurrentPlaylist();
      if(playlist != null) {
        this.playlist = playlist;
      }

      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if(trackIndex != -1) {
        this.loadTrack(trackIndex);
      }
    }

  }

  /**
   * Most cases act and return true. Preferences and share instead build an intent and break, so
   * the startActivity at the end launches it.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    switch(item.getItemId()) {
    case R.id.cancel_download:
      if(this.cacheService != null) {
        this.cacheService.cancelDownload(this.getCurrentUri());
      }

      return true;
    case R.id.delete:
      if(this.cacheService != null) {
        this.cacheService.deleteCache(this.getCurrentUri());
      } else {
        intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", this.getCurrentUri());
        this.startService(intent);
      }

      return true;
    case R.id.download:
      if(this.cacheService != null) {
        // Plain download without autoplay; the same path as context id 12.
        this.cacheService.download(this.getCurrentUri(), false);
      } else {
        intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", this.getCurrentUri());
        intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
        this.startService(intent);
      }

      return true;
    case R.id.goto_current_track:
      if(this.playlist != null) {
        // Jumps to the playlist's current index. -1 means nothing is current, which shows a toast;
        // a missing playlist shows a different toast.
        int currentIndex = this.playlist.getCurrentIndex();
        if(currentIndex != -1) {
          this.loadTrack(currentIndex);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

      return true;
    case R.id.preferences:
      intent = new Intent(this, PodcastPreferences.class);
      break;
    case R.id.rewind:
      if(this.isCurrentPlaylistPlaying()) {
        this.audioService.seekTo(0);
        if(this.cacheService != null && this.playlist != null) {
          AudioItem currentItem = this.playlist.getCurrentItem();
          if(currentItem != null) {
            this.cacheService.setProgress(currentItem.uri, 0);
          }
        }

        if(this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
          this.seekBar.setProgress(0);
          this.setCurrentTime("0:00");
        }
      }

      return true;
    case R.id.share: {
      // Without a playlist the subject stays the screen title. With a playlist but no item at
      // trackIndex, it becomes the empty shareText.
      String shareText = "";
      String subject = this.getTitle().toString();
      if(this.playlist != null) {
        AudioItem currentItem = this.playlist.getItem(this.trackIndex);
        if(currentItem != null) {
          String text = currentItem.title;
          String author = currentItem.author;
          String artist = currentItem.artist;
          String pubDate = currentItem.pubDate;
          boolean hasAuthor = author != null && author.length() > 0;
          boolean hasArtist = artist != null && artist.length() > 0;
          boolean hasPubDate = pubDate != null && pubDate.length() > 0;
          // Author, artist and a parseable pubDate go in parentheses after the title, separated by
          // ", ". With title T, author A, no artist and a parseable date D, the text becomes "T
          // (A, D) " followed by the item URI.
          if(hasAuthor || hasArtist || hasPubDate) {
            text = text + " (";
            Date date;
            if(hasAuthor) {
              text = text + author;
              if(hasArtist) {
                text = text + ", " + artist;
              }

              if(hasPubDate) {
                date = DateParser.parse(pubDate);
                if(date != null) {
                  text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                }
              }
            } else if(hasArtist) {
              text = text + artist;
              if(hasPubDate) {
                date = DateParser.parse(pubDate);
                if(date != null) {
                  text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                }
              }
            } else if(hasPubDate) {
              date = DateParser.parse(pubDate);
              if(date != null) {
                text = text + DateUtils.formatDateTime(this, date.getTime(), 524304);
              }
            }

            text = text + ")";
          }

          text = text + " ";
          shareText = text + currentItem.uri;
        }

        subject = shareText;
      }

      intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      // The built line fills the listening_to format and is sent as plain text through the system
      // share chooser.
      intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[]{subject}));
      break;
    }
    case R.id.stop:
      // Stop is sent whenever the service holds this playlist, whichever track it is on.
      if(this.isCurrentPlaylistPlaying()) {
        Intent stopIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
        this.startService(stopIntent);
      }

      return true;
    default:
      return super.onOptionsItemSelected(item);
    }

    this.startActivity(intent);
    return true;
  }

  protected void onPause() {
    super.onPause();
  }

  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  protected void onResume() {
    super.onResume();
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Restored in onCreate so the same episode reloads after recreation.
    outState.putInt("Track", this.trackIndex);
  }

  /**
   * Sets up everything onStop releases. It loads the playlist and episode, reads the play mode,
   * binds both services, registers the three receivers and syncs the UI. Each bind and each
   * receiver is guarded, so a repeated onStart without onStop does not duplicate them.
   */
  protected void onStart() {
    super.onStart();
    if(this.playlist == null) {
      this.playlist = Podcast22034_PlaylistManager.getCurrentPlaylist();
    }

    if(this.playlist != null) {
      // A saved trackIndex wins over the launch intent's TRACK_INDEX; an extra of -1 loads
      // nothing.
      if(this.trackIndex != -1) {
        int trackIndex = this.trackIndex;
        this.loadTrack(trackIndex);
      } else {
        Intent launchIntent = this.getIntent();
        if(launchIntent != null) {
          int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
          if(index != -1) {
            this.loadTrack(index);
          }
        }
      }
    }

    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    Intent serviceIntent;
    // The audio service is only bound here, not started; startAudioService starts it when playback
    // begins.
    if(!this.audioBound && !this.audioBindRequested) {
      this.audioBindRequested = true;
      serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this.getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
      this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is both started and bound, with BIND_IMPORTANT.
    if(!this.cacheBound && !this.cacheBindRequested) {
      this.cacheBindRequested = true;
      serviceIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      this.startService(serviceIntent);
      this.bindService(serviceIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if(this.cacheBound && this.cacheService != null) {
      this.cacheService.loadAndMerge("audio_cache.dat");
      this.cacheService.setCurrent("Podcast22034_cache.dat");
    }

    if(this.audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new Podcast22034_Episode.AudioServiceReceiver();
      if(this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
      }
    }

    if(this.fileDownloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory("android.intent.category.DEFAULT");
      this.fileDownloaderReceiver = new Podcast22034_Episode.FileDownloaderReceiver();
      if(this.fileDownloaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
      }
    }

    if(this.cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new Podcast22034_Episode.AudioCacheServiceReceiver();
      if(this.cacheReceiver != null) {
        this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
      }
    }

    // Runs last, so the seek bar reflects whatever the bindings and receivers have already set.
    this.syncPlaybackUi();
  }

  /**
   * The cache save is requested first, while cacheService is still set. Unbinding clears both the
   * bound and the requested flags, so the next onStart binds again. The cached status and seek bar
   * views are dropped so they are looked up again.
   */
  protected void onStop() {
    super.onStop();
    AudioCacheService.requestSave(this, this.cacheService);
    if(this.audioBound) {
      this.unbindService(this.audioConnection);
      this.audioBound = false;
      this.audioBindRequested = false;
      this.audioService = null;
    }

    if(this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBindRequested = false;
      this.cacheService = null;
    }

    if(this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if(this.fileDownloaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }

    if(this.cacheReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }

    this.statusTextView = null;
    this.seekBar = null;
  }

  /**
   * A primary color of -1 leaves the backgrounds unchanged. The secondary color goes to
   * applyToolbarColor, where -1 again means the theme's text color.
   */
  protected void onToolbarSwatchReady(int color, int secondary) {
    if(color != -1) {
      this.toolbarColor = color;
      LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
      if(musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }

      LinearLayout episodeHeader = (LinearLayout)this.findViewById(R.id.episode_header);
      if(episodeHeader != null) {
        episodeHeader.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyToolbarColor(secondary);
  }

  protected void setContentView() {
    this.setContentView(R.layout.audio_episode_main);
  }

  /**
   * Reacts to cache broadcasts about the shown episode, matched by URI. DOWNLOADED and
   * ALREADY_IN_CACHE share one branch at the end. DELETED, CANCELLED, ERROR and STATUS_CHANGE each
   * update the status line and the menu.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String uri;
      String errorMessage;
      if("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
        // Only the two cache files this screen loads trigger a menu refresh.
        if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast22034_cache.dat"))) {
          Podcast22034_Episode.this.updateDownloadMenu();
        }

      } else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
        if(uri != null && uri.length() > 0) {
          if(uri.equals(Podcast22034_Episode.this.getCurrentUri())) {
            Podcast22034_Episode.this.updateDownloadMenu();
          }
        }

      } else {
        if(!"com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
          if("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
            uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
            if(uri != null && uri.length() > 0) {
              if(uri.equals(Podcast22034_Episode.this.getCurrentUri())) {
                // Shows "deleted" at once. After 4500 ms the status line returns to the player's
                // or the cache's state and the menu is refreshed.
                Podcast22034_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                if(Podcast22034_Episode.this.uiHandler != null) {
                  Podcast22034_Episode.this.uiHandler.postDelayed(new Runnable() {
                    public void run() {
                      if(Podcast22034_Episode.this.audioService != null) {
                        if(Podcast22034_Episode.this.audioService.isPlaying()) {
                          Podcast22034_Episode.this.setCacheStatus(CacheState.PLAYING);
                        } else if(Podcast22034_Episode.this.audioService.isPaused()) {
                          Podcast22034_Episode.this.setCacheStatus(CacheState.PAUSED);
                        } else if(Podcast22034_Episode.this.cacheService != null) {
                          Podcast22034_Episode.this.setCacheStatus(Podcast22034_Episode.this.cacheService.getStatus(Podcast22034_Episode.this.getCurrentUri()));
                        }
                      } else if(Podcast22034_Episode.this.cacheService != null) {
                        Podcast22034_Episode.this.setCacheStatus(Podcast22034_Episode.this.cacheService.getStatus(Podcast22034_Episode.this.getCurrentUri()));
                      }

                      Podcast22034_Episode.this.updateDownloadMenu();
                    }
                  }, 4500L);
                }

                Toast.makeText(Podcast22034_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
              }
            }

          } else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
            uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
            if(uri != null && uri.length() > 0) {
              if(uri.equals(Podcast22034_Episode.this.getCurrentUri())) {
                Podcast22034_Episode.this.setCacheStatus(CacheState.CANCELLED);
                Podcast22034_Episode.this.updateDownloadMenu();
              }
            }

          } else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
            uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
            if(uri != null && uri.length() > 0) {
              if(uri.equals(Podcast22034_Episode.this.getCurrentUri())) {
                errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                  // A non-empty message from the service is shown through the error_message
                  // format; otherwise the generic ERROR label is shown.
                  Podcast22034_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                } else {
                  Podcast22034_Episode.this.setCacheStatus(CacheState.ERROR);
                }

                Podcast22034_Episode.this.updateDownloadMenu();
              }
            }

          } else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This broadcast names the file in FILE, not FROM_URI. The STATUS extra must be a
            // CacheState constant name, because valueOf throws IllegalArgumentException for any
            // other string.
            uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
            if(uri != null && uri.length() > 0) {
              if(uri.equals(Podcast22034_Episode.this.getCurrentUri())) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                if(status != null) {
                  CacheState state = CacheState.valueOf(status);
                  Podcast22034_Episode.this.setCacheStatus(state);
                  Podcast22034_Episode.this.updateDownloadMenu();
                }
              }
            }

          }
        } else {
          uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
          if(uri != null && uri.length() > 0) {
            if(uri.equals(Podcast22034_Episode.this.getCurrentUri())) {
              // A finished or already cached file hides the progress bar and marks the episode
              // DOWNLOADED.
              Podcast22034_Episode.this.hideDownloadProgress();
              Podcast22034_Episode.this.updateDownloadMenu();
              Podcast22034_Episode.this.setCacheStatus(CacheState.DOWNLOADED);
              if(Podcast22034_Episode.this.cacheService != null && Podcast22034_Episode.this.playlist != null) {
                // -1 marks "no audio service on this track", so the cache state is then set without
                // a position. With one, its current position is stored alongside DOWNLOADED so
                // playback can resume from the cached file at the same point.
                int position = -1;
                if(Podcast22034_Episode.this.isCurrentTrackPlaying()) {
                  position = Podcast22034_Episode.this.audioService.getCurrentPosition();
                }

                if(position != -1) {
                  Podcast22034_Episode.this.cacheService.setProgress(uri, position, CacheState.DOWNLOADED);
                } else {
                  Podcast22034_Episode.this.cacheService.setStatus(uri, CacheState.DOWNLOADED);
                }
              }

            }
          }
        }
      }
    }
  }

  /**
   * Follows the file downloader for the shown episode. PROGRESS updates the status text and the
   * progress bar. CANCELLED and ERROR set the status, hide the bar and refresh the menu.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String uri;
      if("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
        uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
        if(uri != null && uri.length() > 0) {
          if(uri.equals(Podcast22034_Episode.this.getCurrentUri())) {
            long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0L);
            // A known total shows "x of y" and drives the progress bar. A total of 0 means the
            // size is unknown, so only the bytes received are shown and the bar is left as is.
            if(totalBytes > 0L) {
              String format = context.getString(R.string.downloading_x_of_y_bytesize);
              String statusMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, format);
              Podcast22034_Episode.this.setStatusMessage(statusMessage);
              // Both byte counts pass through toProgressValue before reaching the int-based
              // ProgressBar.
              int progressKb = TimeFormatter.toProgressValue(progressBytes);
              int totalKb = TimeFormatter.toProgressValue(totalBytes);
              if(Podcast22034_Episode.this.downloadProgress == null) {
                Podcast22034_Episode.this.downloadProgress = (ProgressBar)Podcast22034_Episode.this.findViewById(R.id.download_progress);
              }

              if(Podcast22034_Episode.this.downloadProgress != null) {
                Podcast22034_Episode.this.downloadProgress.setMax(totalKb);
                Podcast22034_Episode.this.downloadProgress.setProgress(progressKb);
                // The bar stays visible only while progress is below the total; at the total it is
                // hidden.
                Podcast22034_Episode.this.downloadProgress.setVisibility(progressKb < totalKb?0:8);
              }
            } else {
              String format = context.getString(R.string.downloading_x_bytesize);
              String sizeMessage = TimeFormatter.formatSize(context, progressBytes, format);
              Podcast22034_Episode.this.setStatusMessage(sizeMessage);
            }

            Podcast22034_Episode.this.updateDownloadMenu();
          }
        }

      } else if("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
        uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
        if(uri != null && uri.length() > 0) {
          if(uri.equals(Podcast22034_Episode.this.getCurrentUri())) {
            Podcast22034_Episode.this.setCacheStatus(CacheState.CANCELLED);
            Podcast22034_Episode.this.hideDownloadProgress();
            Podcast22034_Episode.this.updateDownloadMenu();
          }
        }

      } else if("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
        uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
        if(uri != null && uri.length() > 0) {
          if(uri.equals(Podcast22034_Episode.this.getCurrentUri())) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
            if(errorMessage != null && errorMessage.length() > 0) {
              Podcast22034_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
            } else {
              Podcast22034_Episode.this.setCacheStatus(CacheState.ERROR);
            }

            Podcast22034_Episode.this.hideDownloadProgress();
            Podcast22034_Episode.this.updateDownloadMenu();
          }
        }

      }
    }
  }

  /**
   * Keeps the screen in step with the audio service. State changes apply only to the shown track.
   * Position updates also store the position in the cache. Track changes follow the service within
   * this playlist. Errors show the ERROR status.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
        AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
        // The state applies only when the player type extra is 2, the value this screen sends, and
        // the playlist's current index and item both match the shown track. PlayerState.valueOf
        // needs the STATE extra to be a constant name.
        if(playerType == 2 && Podcast22034_Episode.this.playlist != null && item != null && Podcast22034_Episode.this.playlist.getCurrentIndex() == Podcast22034_Episode.this.trackIndex && item.isSameTrack(Podcast22034_Episode.this.playlist.getCurrentItem())) {
          Podcast22034_Episode.this.applyPlayerState(PlayerState.valueOf(state));
          if(PlayerState.valueOf(state) == PlayerState.Playing) {
            Podcast22034_Episode.this.updateGotoItem();
          }
        } else {
          // A state for any other track or player leaves this screen at zero with the play button
          // showing.
          Podcast22034_Episode.this.resetSeekBar();
          Podcast22034_Episode.this.updateControls(false);
          Podcast22034_Episode.this.startBlinker();
        }

      } else if("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
        // isCurrentFile rejects broadcasts without a FILE extra or for other episodes.
        if(Podcast22034_Episode.this.isCurrentFile(file)) {
          int pos = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
          if(Podcast22034_Episode.this.getSeekBar() != null) {
            Podcast22034_Episode.this.seekBar.setProgress(pos);
            String currentTime = TimeFormatter.formatPosition(pos);
            Podcast22034_Episode.this.setCurrentTime(currentTime);
          }

          if(Podcast22034_Episode.this.cacheService != null) {
            Podcast22034_Episode.this.cacheService.setProgress(file, pos);
          }
        }

      } else if("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // The now-playing text is not shown on this screen.
      } else if("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
        int newIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
        // The screen moves to the new track only when the service holds this playlist and the
        // index differs from the one shown.
        if(newIndex != Podcast22034_Episode.this.trackIndex && Podcast22034_Episode.this.isCurrentPlaylistPlaying()) {
          Podcast22034_Episode.this.loadTrack(newIndex);
        }

      } else if("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
        // The error is shown only while an audio service is bound.
        if(Podcast22034_Episode.this.audioService != null) {
          Podcast22034_Episode.this.setCacheStatus(CacheState.ERROR);
        }
      }

    }
  }

  private final class PauseClickListener implements View.OnClickListener {
    private PauseClickListener() {
    }

    /**
     * Pauses only if the service is on this track; see pausePlayback.
     */
    public final void onClick(View v) {
      Podcast22034_Episode.this.pausePlayback();
    }
  }

  private final class PlayClickListener implements View.OnClickListener {
    private PlayClickListener() {
    }

    /**
     * Plays in the preferred mode and logs the same Play event that the context menu's play
     * entries log.
     */
    public final void onClick(View v) {
      Podcast22034_Episode.this.playCurrentTrack(Podcast22034_Episode.this.playerType);
      Podcast22034_Episode.this.getActivityTitleForAnalytics();
      Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22034");
    }
  }

  /**
   * Reconciles this screen's playlist with the service's once bound. A matching service playlist
   * replaces ours, so both share one instance. An empty service playlist, or a different one the
   * service is not preparing, playing or paused on, is replaced by ours. A busy service with
   * another playlist is left alone. With no playlist of our own, the service's is adopted when it
   * belongs to this class.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      Podcast22034_Episode.this.audioService = (AudioService)binder.serviceReference.get();
      if(Podcast22034_Episode.this.audioService != null) {
        Podcast22034_Episode.this.audioBound = true;
        Podcast22034_Episode.this.syncPlaybackUi();
        if(Podcast22034_Episode.this.playlist != null) {
          Playlist servicePlaylist = Podcast22034_Episode.this.audioService.getPlaylist();
          if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(Podcast22034_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
              Podcast22034_Episode.this.playlist = servicePlaylist;
            } else if(servicePlaylist.playerState != PlayerState.Preparing && servicePlaylist.playerState != PlayerState.Playing && servicePlaylist.playerState != PlayerState.Paused) {
              Podcast22034_Episode.this.audioService.setPlaylist(Podcast22034_Episode.this.playlist);
              Podcast22034_Episode.this.audioService.playerType = 2;
            }
          } else {
            Podcast22034_Episode.this.audioService.setPlaylist(Podcast22034_Episode.this.playlist);
            Podcast22034_Episode.this.audioService.playerType = 2;
          }

          Podcast22034_Episode.this.supportInvalidateOptionsMenu();
          // When the service is paused on this exact track, the blinker is stopped so the label
          // stays steady.
          if(Podcast22034_Episode.this.audioService != null && Podcast22034_Episode.this.playlist.getCurrentIndex() == Podcast22034_Episode.this.trackIndex && Podcast22034_Episode.this.audioService.getState() == PlayerState.Paused) {
            AudioItem item = Podcast22034_Episode.this.playlist.getCurrentItem();
            if(item != null && item.isSameTrack(Podcast22034_Episode.this.audioService.getCurrentItem())) {
              Podcast22034_Episode.this.stopBlinker();
            }
          }
        } else {
          Playlist servicePlaylist = Podcast22034_Episode.this.audioService.getPlaylist();
          // Adoption requires a non-empty playlist, player type 2, and either an id starting with
          // this class name plus "/" or a name contained in the class name. The screen then shows
          // the service's current track.
          if(servicePlaylist != null && servicePlaylist.size() > 0 && Podcast22034_Episode.this.audioService.getPlayerType() == 2) {
            String className = Podcast22034_Episode.this.getClass().getName();
            if((servicePlaylist.id != null && servicePlaylist.id.startsWith(className + "/")) || className.contains(servicePlaylist.name)) {
              Podcast22034_Episode.this.playlist = servicePlaylist;
              Podcast22034_Episode.this.loadTrack(Podcast22034_Episode.this.playlist.getCurrentIndex());
            }
          }
        }

      }
    }

    public final void onServiceDisconnected(ComponentName name) {
      Podcast22034_Episode.this.audioBound = false;
      Podcast22034_Episode.this.audioService = null;
    }
  };
  /**
   * Once bound, loads the shared and the per-screen cache files and refreshes the shown episode's
   * status and menu. The saved position is restored only when the audio service is not on this
   * track; otherwise the live position from syncPlaybackUi stands.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      Podcast22034_Episode.this.cacheService = (AudioCacheService)binder.serviceReference.get();
      // Marked bound even if the binder's reference has been cleared, in which case the rest is
      // skipped.
      Podcast22034_Episode.this.cacheBound = true;
      if(Podcast22034_Episode.this.cacheService != null) {
        Podcast22034_Episode.this.cacheService.loadAndMerge("audio_cache.dat");
        Podcast22034_Episode.this.cacheService.setCurrent("Podcast22034_cache.dat");
        if(Podcast22034_Episode.this.playlist != null) {
          AudioItem item = Podcast22034_Episode.this.playlist.getItem(Podcast22034_Episode.this.trackIndex);
          if(item != null) {
            Podcast22034_Episode.this.refreshCacheStatus(item.uri);
            boolean sameTrack = Podcast22034_Episode.this.audioService != null && Podcast22034_Episode.this.playlist.isSamePlaylist(Podcast22034_Episode.this.audioService.getPlaylist()) && Podcast22034_Episode.this.audioService.currentTrackIndex == Podcast22034_Episode.this.trackIndex;
            if(!sameTrack) {
              Podcast22034_Episode.this.restoreProgress(item.uri);
            }
          }

          Podcast22034_Episode.this.updateDownloadMenu();
        }

      }
    }

    public final void onServiceDisconnected(ComponentName name) {
      Podcast22034_Episode.this.cacheBound = false;
      Podcast22034_Episode.this.cacheService = null;
    }
  };
  private Blinker blinker = new Blinker(new Runnable() {
    public final void run() {
      if(Podcast22034_Episode.this.currentTimeView != null) {
        // 0 and 4 are View.VISIBLE and View.INVISIBLE. INVISIBLE keeps the label's space, so the
        // layout does not shift as it blinks.
        Podcast22034_Episode.this.currentTimeView.setVisibility(Podcast22034_Episode.this.blinkOn?0:4);
        Podcast22034_Episode.this.blinkOn = !Podcast22034_Episode.this.blinkOn;
      }

    }
  });
  /**
   * Polls the service while it is playing or paused. The bar is updated only for the shown track,
   * with position 0 or less shown as "0:00". The runnable reposts itself every 1000 ms only while
   * playing, so a pause ends the loop until syncPlaybackUi starts it again.
   */
  private Runnable positionUpdater = new Runnable() {
    public final void run() {
      if(Podcast22034_Episode.this.seekBar != null && Podcast22034_Episode.this.audioService != null && (Podcast22034_Episode.this.audioService.isPlaying() || Podcast22034_Episode.this.audioService.isPaused())) {
        boolean properTrack = Podcast22034_Episode.this.playlist != null && Podcast22034_Episode.this.playlist.isSamePlaylist(Podcast22034_Episode.this.audioService.getPlaylist()) && Podcast22034_Episode.this.audioService.currentTrackIndex == Podcast22034_Episode.this.trackIndex;
        if(properTrack) {
          int position = Podcast22034_Episode.this.audioService.getCurrentPosition();
          if(position > 0) {
            Podcast22034_Episode.this.seekBar.setProgress(position);
            String formattedTime = TimeFormatter.formatPosition(position);
            Podcast22034_Episode.this.setCurrentTime(formattedTime);
          } else {
            Podcast22034_Episode.this.seekBar.setProgress(0);
            Podcast22034_Episode.this.setCurrentTime("0:00");
          }
        }

        if(Podcast22034_Episode.this.audioService.isPlaying()) {
          Podcast22034_Episode.this.seekBar.postDelayed(Podcast22034_Episode.this.positionUpdater, 1000L);
        }

      }
    }
  };
}
