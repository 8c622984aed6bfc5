/*
 * Shows one podcast episode from a loaded playlist and controls its playback and offline caching
 * through two bound services. onStart resolves the playlist and shows the track. It then binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them. The connection callbacks and the broadcasts from the
 * player, the file downloader and the cache keep the seek bar, status line, download progress and
 * menu items in step. User actions call the bound service directly, or start the service with an
 * action intent when it is not bound. The playlist and trackIndex fields are compared against the
 * service's playlist and currentTrackIndex before any playback command applies to the shown
 * episode.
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
import android.media.AudioManager;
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

import java.util.Date;

/**
 * Almost every method reads the shared playlist and trackIndex fields and the nullable service
 * references. All of them run on the main thread, through lifecycle callbacks, listeners,
 * receivers or the handler.
 */
public class Podcast21690_Episode extends MivorioActivity
{
    /**
     * Stays -1 until onCreate looks up the activity index. It is only used to build the analytics
     * category in showTrack.
     */
    int pageId = -1;
	/**
	 * Index into playlist of the episode on screen, with -1 meaning none yet. Only showTrack
	 * assigns it, and only after playlist.getItem returned an item. onSaveInstanceState saves it
	 * under "Track".
	 */
	private int trackIndex = -1;

	/**
	 * Taken from Podcast21690_PlaylistManager in onStart or onNewIntent. The audio service
	 * connection can replace it with the service's own Playlist when isSamePlaylist matches, so
	 * both sides then read the same current index.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * True only between a successful onServiceConnected and onStop or onServiceDisconnected.
	 */
	private boolean audioServiceBound;
	/**
	 * Set before bindService so a second onStart does not bind again while a connection is still
	 * pending. onStop clears it only when the service was bound.
	 */
	private boolean audioServiceBinding;
	/**
	 * Bound cache service, or null before the connection arrives and after onStop. Every caller
	 * checks it for null first.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Bound flag for the cache service, with the same life cycle as audioServiceBound.
	 */
	private boolean audioCacheBound;
	/**
	 * Pending-bind guard for the cache service, checked together with audioCacheBound in onStart.
	 */
	private boolean audioCacheBinding;

	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar; otherwise it removes
	 * the item.
	 */
	private boolean shareEnabled = true;
	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the receivers.
	 * Because the broadcasts are local, only senders in this app process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Default play mode from PodcastPreferences, refreshed on each onStart. STREAM plays an
	 * uncached episode straight away; any other mode sends it through the download-and-play path
	 * of playWithMode.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	// UI elements
	private ImageButton playButton;
	/**
	 * Cached view references below are looked up lazily on first use; each lookup helper leaves
	 * the field null when the view is absent.
	 */
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusTextView;
	/**
	 * Shown while the downloader reports byte progress for the shown file, and hidden by
	 * hideDownloadProgress on completion, cancel or error.
	 */
	private ProgressBar downloadProgress;
	/**
	 * The four menu item references are captured in onCreateOptionsMenu. They stay null until the
	 * options menu has been created, so every use checks them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Used only to delay the status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Static switch read by both menus before any download entry is offered.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Toggle state for the blinker runnable, which applies it to the current-time view on each
	 * run.
	 */
	private boolean statusTextVisible;
	private int toolbarColor;
	/**
	 * Color used for the control icons and text. It keeps this initial value only when applyColors
	 * finds neither an icon color nor a toolbar theme.
	 */
	private int textColor = -0x20000001;

    @Override
    protected void setContentView() 
    {
        setContentView( R.layout.audio_episode_main );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() 
    {
        return false;
    }

    /**
     * A backgroundColor of -1 means no swatch, so the control and header backgrounds keep their
     * layout colors. applyColors still runs, and an iconColor of -1 makes it fall back to the
     * theme text color.
     */
    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int iconColor )
    {
        if ( backgroundColor != -1 )
        {
            toolbarColor = backgroundColor;

            // findViewById returns null when either container is absent from the inflated layout,
            // so each background is set only when found.
            LinearLayout v = ( LinearLayout ) findViewById( R.id.music_controls );
            if ( v != null )
                v.setBackgroundColor( toolbarColor );

            v = ( LinearLayout ) findViewById( R.id.episode_header );
            if ( v != null )
                v.setBackgroundColor( toolbarColor );
        }

        applyColors( iconColor );
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with this activity and a fixed key.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Podcast21690_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
	
		// Must be set before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Podcast21690_activity_title );

		// The playback controls are a ViewStub inflated once with episode_controls. -1 is
		// View.NO_ID, so the inflated root keeps the id from its own layout.
		ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.episode_controls );
			stub.setInflatedId( -1 );
			View stubControls = stub.inflate();
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if ( stubControls == null )
				stub.setVisibility( View.GONE );
		}
		
		// Each button is looked up only if not cached, then given its click listener and
		// registered for the long-press context menu built in onCreateContextMenu.
		if ( playButton == null )
			playButton = ( ImageButton ) findViewById( R.id.play );
		
		if ( playButton != null )
		{
			playButton.setOnClickListener( playClickListener );
			registerForContextMenu( playButton );
		}

		if ( pauseButton == null )
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( pauseClickListener );
			registerForContextMenu( pauseButton );
		}
		
		// The whole button area also opens the context menu; updateControlsVisibility later sets
		// its click action to play or pause.
		if ( buttonsView == null )
			buttonsView = findViewById( R.id.buttons );
		
		if ( buttonsView != null )
			registerForContextMenu( buttonsView );
		
		// Resolved once per instance because the field starts at -1.
		if ( pageId == -1 )
			pageId = AppUtils.getActivityIndex( this, "com.mivorio.dev278432.app601131.Podcast21690" );
		
		// On a fresh instance playlist is still null here, so showTrack does not run. The restored
		// index takes effect in onStart, which shows trackIndex whenever it is not -1.
		if ( savedInstanceState != null )
		{
			trackIndex = savedInstanceState.getInt( "Track" );
			if ( playlist != null && trackIndex != -1 )
				showTrack( trackIndex );
		}
		
		if ( playlist != null && trackIndex == -1 )
		{
			Intent intent = getIntent();
			if ( intent != null )
			{
				int i = intent.getIntExtra( "TRACK_INDEX", -1 );
				playlist = Podcast21690_PlaylistManager.getLoadedPlaylist();
				showTrack( i );
			}
		}

	    // The banner is loaded here and again by onDelayedAdLoad into the same container.
	    LinearLayout layout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
		AdManager.loadBanner( this, layout );

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Passing -1 selects the toolbar theme's text color.
        applyColors( -1 );
	}

	/**
	 * The parameter shadows the field. -1 asks for the text color of the theme named by the
	 * toolbar_theme attribute. If that attribute resolves to 0 the field keeps its previous value,
	 * so an earlier swatch color or the initial default stays. Any other value is stored directly,
	 * for example an icon color from onToolbarSwatchReady. The stored color then tints both button
	 * icons and five text views.
	 */
	private void applyColors( int textColor )
    {
        if ( textColor == -1 )
        {
            int toolbarTheme = ThemeUtils.getAttrResId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                textColor = ThemeUtils.getTextColor( ThemeUtils.createTheme( this, toolbarTheme ) );
                this.textColor = textColor;
            }
        }
        else
            this.textColor = textColor;

	    // SRC_IN keeps the icon's shape and alpha but replaces its pixels with textColor, so the
	    // play and pause icons match the text.
	    ImageView v = ( ImageView ) findViewById( R.id.play );
	    if ( v != null )
	        v.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );

        v = ( ImageView ) findViewById( R.id.pause );
        if ( v != null )
            v.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );

        TextView tv = ( TextView ) findViewById( R.id.time_current );
        if ( tv != null )
            tv.setTextColor( this.textColor );

        tv = ( TextView ) findViewById( R.id.status_text );
        if ( tv != null )
            tv.setTextColor( this.textColor );

        tv = ( TextView ) findViewById( R.id.time_total );
        if ( tv != null )
            tv.setTextColor( this.textColor );

        tv = ( TextView ) findViewById( R.id.track_text );
        if ( tv != null )
            tv.setTextColor( this.textColor );

        tv = ( TextView ) findViewById( R.id.date_text );
        if ( tv != null )
            tv.setTextColor( this.textColor );
    }

    /**
     * Lazily caches the seek bar. onStop nulls the field so the next call looks it up again.
     */
    private SeekBar getSeekBar()
	{
		if ( seekBar == null )
			seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		
		return seekBar;
	}


    @Override
    public void onDelayedAdLoad() 
    {
        // The super call runs first, then the banner is loaded into the same container as in
        // onCreate.
        super.onDelayedAdLoad();

        LinearLayout layout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdManager.loadBanner( this, layout );
    }

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// finish runs before super.onBackPressed, so the activity closes even if the superclass
		// back handling does something else.
		finish();
		super.onBackPressed();
	}

	/**
	 * Built each time the menu opens, from the current cache state and player state. Without a
	 * bound cache service or a playlist, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) 
	{
		super.onCreateContextMenu( menu, v, menuInfo );

		if ( menu == null )
			return;
		
		menu.setHeaderTitle( R.string.audio_context_menu_title );

        if ( audioCacheService == null || playlist == null )
            return;

        // Items that can be downloaded but are not cached get the download, stream and transport
        // entries; cached or non-downloadable items get the play, pause and stop entries.
        AudioItem item = playlist.getItem( trackIndex );
        if ( item != null && item.isDownloadable() == true && audioCacheService.isCached( getCurrentFile() ) == false )
        {
            // canDownload excludes queued, downloading, downloaded and playing states, so a file
            // already on its way is not offered again.
            if ( Podcast21690_Episode.downloadEnabled == true && canDownload( getCurrentFile() ) == true )
            {
                addMenuItem( menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play );
                addMenuItem( menu, MENU_DOWNLOAD, R.string.audio_context_menu_download );
            }

            // Cancel is offered while the file is queued or downloading.
            if ( isDownloading( getCurrentFile() ) == true )
                addMenuItem( menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download );

            // Stream is offered only when the cache has no active or finished state for the file.
            // For example, NONE or ERROR shows it, while DOWNLOADING or PAUSED hides it.
            boolean streamOption = true;
            if ( audioCacheService != null )
            {
                CacheItem.CacheState status = audioCacheService.getStatus( getCurrentFile() );
                if ( status == CacheItem.CacheState.STREAMING
                        || status == CacheItem.CacheState.DOWNLOADING
                        || status == CacheItem.CacheState.DOWNLOADED
                        || status == CacheItem.CacheState.PLAYING
                        || status == CacheItem.CacheState.PAUSED )
                    streamOption = false;
            }

            if ( streamOption == true )
                addMenuItem( menu, MENU_STREAM, R.string.audio_context_menu_stream );

            // isCurrentTrackActive is true only with a non-null audioService, so the isPlaying
            // calls after the && cannot see null.
            if ( isCurrentTrackActive() == true && audioService.isPlaying() == true )
                addMenuItem( menu, MENU_PAUSE, R.string.audio_context_menu_pause );

            if ( isCurrentTrackActive() == true && ( audioService.isPlaying() == true || audioService.isPaused() == true ) )
                addMenuItem( menu, MENU_STOP, R.string.audio_context_menu_stop );

        }
        else
        {
            // With no service, isCurrentTrackActive returns false, so the first operand is true
            // and Play is added without touching audioService.
            if ( audioService == null )
            {
                if ( isCurrentTrackActive() != true || audioService.isPlaying() != true )
                    addMenuItem( menu, MENU_PLAY, R.string.audio_context_menu_play );
            }
            else
            {
                // Play is offered unless this exact track is playing in the service. Pause is
                // offered only while it plays, and Stop while it plays or is paused.
                if ( isCurrentTrackActive() != true || audioService.isPlaying() != true )
                    addMenuItem( menu, MENU_PLAY, R.string.audio_context_menu_play );

                if ( isCurrentTrackActive() == true && audioService.isPlaying() == true )
                    addMenuItem( menu, MENU_PAUSE, R.string.audio_context_menu_pause );

                if ( isCurrentTrackActive() == true && ( audioService.isPlaying() == true || audioService.isPaused() == true ) )
                    addMenuItem( menu, MENU_STOP, R.string.audio_context_menu_stop );
            }
        }

        // Reads the field directly rather than through getSeekBar. syncPlaybackUi refreshes the
        // field on every onStart.
        if ( seekBar != null && seekBar.getProgress() > 0 )
            addMenuItem( menu, MENU_REWIND, R.string.audio_context_menu_rewind );

        // audioCacheService is non-null here because of the early return above.
        if ( audioCacheService.isCached( getCurrentFile() ) )
            addMenuItem( menu, MENU_DELETE, R.string.audio_context_menu_delete );
    }

	/**
	 * The findItem guard skips an id already in the menu, so repeated adds of the same id leave a
	 * single entry.
	 */
	private static void addMenuItem( ContextMenu menu, int itemId, int resourceId )
	{
		if ( menu.findItem( itemId ) == null )
			menu.add( 0, itemId, 0, resourceId );
	}

	/**
	 * Cases that only act on the cache or player return true at once. Stream, play, and
	 * download-and-play with a valid item break out of the switch to record the play analytics
	 * event.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		Intent intent;

		switch ( item.getItemId() )
		{
			// A fresh request code from RequestCodes.next gives this PendingIntent its own
			// identity. PendingIntents that match by intent and request code are otherwise treated
			// as the same one.
			case MENU_DOWNLOAD_AND_PLAY:
				if ( playlist != null )
				{
					AudioItem aud = playlist.getItem( trackIndex );
					if ( aud != null )
					{
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast21690.createPlayIntent( this, playlist, trackIndex, aud.title, requestCode );
						if ( audioCacheService != null )
							audioCacheService.download( getCurrentFile(), false, true, playIntent );
						else
						{
							intent = new Intent( "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile() );
							intent.putExtra( "com.mivorio.dev278432.app601131.extra.AUTOPLAY", true );
							intent.putExtra( "com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent );
							startService( intent );
						}
						// Breaks only when an item exists. With no playlist or item the case
						// returns true without logging analytics.
						break;
					}
				}
				return true;

			// Plain download without autoplay, through the bound service or a started DOWNLOAD
			// intent.
			case MENU_DOWNLOAD:
				if ( audioCacheService != null )
					audioCacheService.download( getCurrentFile(), false );
				else
				{
					intent = new Intent( "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile() );
					intent.putExtra( "com.mivorio.dev278432.app601131.extra.AUTOPLAY", false );
					startService( intent );
				}
				return true;

			// Cancel works only through the bound service; there is no intent fallback.
			case MENU_CANCEL_DOWNLOAD:
				if ( audioCacheService != null )
					audioCacheService.cancelDownload( getCurrentFile() );
				return true;

			// Stream ignores the preferred mode, while Play below uses playerType from
			// PodcastPreferences.
			case MENU_STREAM:
				playWithMode( PlaybackMode.STREAM );
				break;

			case MENU_PLAY:
				playWithMode( playerType );
				break;

			case MENU_PAUSE:
				// Pausing is limited to the case where the service's current track is the shown
				// one.
				if ( isCurrentTrackActive() == true )
					pausePlayback();
				return true;

			case MENU_STOP:
				// Stop is sent whenever the service holds this playlist, even if another episode
				// of it is playing.
				if ( isPlaylistActive() == true )
				{
					intent = new Intent( "com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class );
					startService( intent );
				}
				return true;

			// Seeks the service to 0 and stores progress 0 for the playlist's current item, which
			// may differ from the shown track. The bar and time text reset only when the shown
			// track is the one playing.
			case MENU_REWIND:
				if ( isPlaylistActive() == true )
				{
					audioService.seekTo( 0 );
					if ( audioCacheService != null && playlist != null )
					{
						AudioItem aud = playlist.getCurrentItem();
						if ( aud != null )
							audioCacheService.setProgress( aud.uri, 0 );
					}

					if ( getSeekBar() != null && isCurrentTrackActive() == true )
					{
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
				}
				return true;

			case MENU_DELETE:
				if ( audioCacheService != null )
					audioCacheService.deleteCache( getCurrentFile() );
				else
				{
					intent = new Intent( "com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile() );
					startService( intent );
				}
				return true;

			// Ids not handled here go to the superclass.
			default:
				return super.onContextItemSelected( item );
		}

		getActivityTitleForAnalytics();
		// Reached from the stream and play cases, and from download-and-play when it had an item.
		Analytics.trackEventWithCategory( "Podcast Episode", "Play", "Podcast21690" );
		return true;
	}
	
	/**
	 * Keeps references to four items so onPrepareOptionsMenu, updateCacheMenuItems and
	 * updateGotoTrackItem can toggle them without searching the menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.podcast_episode_options_menu, menu );
		
		gotoTrackItem = menu.findItem( R.id.goto_current_track );
		downloadItem = menu.findItem( R.id.download );
		cancelDownloadItem = menu.findItem( R.id.cancel_download );
		deleteItem = menu.findItem( R.id.delete );
		
		// When sharing is enabled the item is forced into the action bar with the share icon;
		// otherwise it is removed from the menu.
		if ( shareEnabled == true )
		{
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );
				
		return super.onCreateOptionsMenu( inflater, menu, true );
	}
	
	/**
	 * setIntent stores the new intent so later getIntent calls in onStart read its TRACK_INDEX. A
	 * null playlist from the manager keeps the current one, and a missing extra (-1) leaves the
	 * shown track unchanged.
	 */
	@Override
	protected void onNewIntent( Intent intent ) 
	{
		if ( intent != null )
		{
			setIntent( intent );
			Playlist p = Podcast21690_PlaylistManager.getLoadedPlaylist();
			if ( p != null )
				playlist = p;
			
			int i = intent.getIntExtra( "TRACK_INDEX", -1 );
			if ( i != -1 )
				showTrack( i );
		}
	}
	
	/**
	 * Cases that finish their own work return true. Share and preferences break out of the switch
	 * with an intent that the common startActivity at the end launches.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) 
	{
		Intent intent;
		
        switch ( item.getItemId() ) 
        {
        	// Same download request as the context menu's plain download, through the bound
        	// service or a started DOWNLOAD intent.
        	case R.id.download:
        	{
        		if ( audioCacheService != null )
        			audioCacheService.download( getCurrentFile(), false );
                else
        		{
        			intent = new Intent( "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
        			intent.putExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile() );
        			intent.putExtra( "com.mivorio.dev278432.app601131.extra.AUTOPLAY", false );
        			startService( intent );
        		}
        		return true;
        	}
        	
        	// Cancel again needs the bound cache service.
        	case R.id.cancel_download:
        	{
        		if ( audioCacheService != null )
        			audioCacheService.cancelDownload( getCurrentFile() );
        		return true;
        	}
        	
        	case R.id.delete:
        	{
        		if ( audioCacheService != null )
        			audioCacheService.deleteCache( getCurrentFile() );
                else
        		{
        			intent = new Intent( "com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
        			intent.putExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile() );
        			startService( intent );
        		}
        		return true;
        	}
        	
        	// Same rewind sequence as the context menu: seek the service, reset the stored
        	// progress of the playlist's current item, and reset the bar only for the active
        	// track.
        	case R.id.rewind:
        		if ( isPlaylistActive() == true )
        		{
        			audioService.seekTo( 0 );
        			if ( audioCacheService != null && playlist != null )
        			{
        				AudioItem aud = playlist.getCurrentItem();
        				if ( aud != null )
        					audioCacheService.setProgress( aud.uri, 0 );
        			}

        			if ( getSeekBar() != null && isCurrentTrackActive() == true )
        			{
        				seekBar.setProgress( 0 );
        				setCurrentTime( "0:00" );
        			}
        		}
        		return true;
        	
        	// Jumps to the playlist's current index. When the playlist instance is shared with the
        	// service, that index follows the player. A toast covers a playlist with no current
        	// track or no playlist at all.
        	case R.id.goto_current_track:
        		
        		if ( playlist != null )
        		{
        			int i = playlist.getCurrentIndex();
        			if ( i != -1 )
        				showTrack( i );
        			else
        				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        		}
        		else
        			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        		
        		return true;
        	
        	// Builds "title (artist, album, date) uri", keeping only the non-empty parts. For
        	// example, title "Ep 5" with artist "Host" and no album or date gives "Ep 5 (Host) "
        	// followed by the uri. The result is wrapped by the listening_to string.
        	case R.id.share:
        	{
        		String title = "";
                String pageTitle = getTitle().toString();

                // With no playlist the activity title is shared. With a playlist but no item at
                // trackIndex, title stays empty.
                if ( playlist != null )
                {
                    AudioItem aud = playlist.getItem( trackIndex );
                    if ( aud != null )
                    {
                        title = aud.title;

                        String album = aud.album;
                        String artist = aud.artist;
                        String releaseDate = aud.pubDate;

                        boolean hasArtist = ( artist != null && artist.length() > 0 );
                        boolean hasAlbum = ( album != null && album.length() > 0 );
                        boolean hasReleaseDate = ( releaseDate != null && releaseDate.length() > 0 );

                        if ( hasArtist == true || hasAlbum == true || hasReleaseDate == true )
                        {
                            title += " (";

                            if ( hasArtist == true )
                            {
                                title += artist;
                                if ( hasAlbum == true )
                                    title += ", " + album;

                                if ( hasReleaseDate == true )
                                {
                                    // A date that DateParser cannot parse adds nothing. The
                                    // opening parenthesis is already written, so an item whose
                                    // only extra field is such a date yields "title () uri".
                                    Date date = DateParser.parse( releaseDate );
                                    if ( date != null )
                                        title += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                }
                            }
                            else if ( hasAlbum == true )
                            {
                                title += album;
                                if ( hasReleaseDate == true )
                                {
                                    Date date = DateParser.parse( releaseDate );
                                    if ( date != null )
                                        title += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                }
                            }
                            else if ( hasReleaseDate == true )
                            {
                                Date date = DateParser.parse( releaseDate );
                                if ( date != null )
                                    title += DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                            }

                            title += ")";
                        }

                        title += " ";
                        title += aud.uri;
                    }
                }
                else
                    title = pageTitle;

                // Plain-text ACTION_SEND; the chooser behaviour is left to startActivity below.
                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, title ) );

                break;
        	}
        	
        	case R.id.stop:
        		// Stop is sent as a service intent whenever the service holds this playlist.
        		if ( isPlaylistActive() == true )
        		{
        			intent = new Intent( "com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class );
        			startService( intent );
        		}
        		return true;
        	
        	case R.id.preferences:
        		
        		intent = new Intent( this, PodcastPreferences.class );
        		break;
                
            default:
            	return super.onOptionsItemSelected( item );
        }

        // Only share and preferences reach this point; every other case has already returned.
        startActivity( intent );
        return true;
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
	    super.onResume();
	}
	
	/**
	 * Runs each time the menu is shown. The goto item is visible only when the service holds this
	 * playlist and its current index is neither -1 nor the shown track. For example, current 3 and
	 * shown 1 makes it visible; shown 3 hides it.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) 
	{
		boolean result = true;
		
		if ( gotoTrackItem != null )
		{
			if ( playlist != null && audioService != null )
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				int i = playlist.getCurrentIndex();
				
				gotoTrackItem.setVisible( isCurrentPlaylist == true && i != -1 && i != trackIndex );
			}
			else
				gotoTrackItem.setVisible( false );
		}

		// Download entries need the static switch, a bound cache service and a playlist; otherwise
		// all three cache items are hidden.
		if ( Podcast21690_Episode.downloadEnabled == true && audioCacheService != null && playlist != null )
		{
			String fromUri = getCurrentFile();
			// This local shadows the canDownload method. It records that the item can be
			// downloaded and is not cached, and the method then adds the cache-state check.
			boolean canDownload = false;
			
			AudioItem item = playlist.getItem( trackIndex );
			if ( item != null && item.isDownloadable() && audioCacheService.isCached( fromUri ) == false )
				canDownload = true;
			
			if ( downloadItem != null )
				downloadItem.setVisible( canDownload == true && canDownload( fromUri ) == true );

			if ( cancelDownloadItem != null )
				cancelDownloadItem.setVisible( canDownload == true && isDownloading( fromUri ) == true );
			
			if ( deleteItem != null )
				deleteItem.setVisible( audioCacheService.isCached( getCurrentFile() ) == true );
		}
		else
		{
			if ( downloadItem != null )
				downloadItem.setVisible( false );
			if ( cancelDownloadItem != null )
				cancelDownloadItem.setVisible( false );
			if ( deleteItem != null )
				deleteItem.setVisible( false );
		}
		
		result = super.onPrepareOptionsMenu( menu );
		
		return result;
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) 
	{
		super.onRestoreInstanceState( savedInstanceState );
		return;
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState ) 
	{
		super.onSaveInstanceState( savedInstanceState );
		// Read back in onCreate under the same key and applied in onStart.
		savedInstanceState.putInt( "Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and track are resolved first, then the preference, then the
	 * service binds and receivers. syncPlaybackUi runs last so it sees whatever is already
	 * connected.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();	
		
		// The field survives stop and start, so the manager is asked only when nothing is loaded
		// yet.
		if ( playlist == null )
			playlist = Podcast21690_PlaylistManager.getLoadedPlaylist();
		
		if ( playlist != null )
		{
			int i = -1;
			// A track already shown or restored wins over the intent's TRACK_INDEX extra, so
			// coming back from another screen keeps the same episode.
			if ( trackIndex != -1 )
			{
				i = trackIndex;
				showTrack( i );
			}
			else
			{
				Intent intent = getIntent();
				if ( intent != null )
				{
					i = intent.getIntExtra( "TRACK_INDEX", -1 );
					if ( i != -1 )
						showTrack( i );
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playerType = PodcastPreferences.getDefaultPlayMode( this );

		if ( audioServiceBound == false && audioServiceBinding == false )
		{
			// The guard is set before bindService so overlapping starts do not bind twice while
			// the connection is pending.
			audioServiceBinding = true;
			
			Intent intent = new Intent( "com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class );
			intent.putExtra( "com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2 );
			// BIND_AUTO_CREATE creates the service if it is not running. The intent carries the
			// START action and player type 2, the same type checked in the receiver and connection
			// callback.
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}

		if ( audioCacheBound == false && audioCacheBinding == false )
		{
			audioCacheBinding = true;
			
			Intent intent = new Intent( "com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			// The cache service is started as well as bound. A started service keeps running after
			// onStop unbinds it, until it is stopped.
			startService( intent );
			bindService( intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else
		{
			// When already bound, the connection callback will not fire again, so the two cache
			// files are loaded and selected here in the same order it uses.
			if ( audioCacheBound == true && audioCacheService != null )
			{
				audioCacheService.loadAndMerge( "audio_cache.dat" );
				audioCacheService.setCurrent( "Podcast21690_cache.dat" );
			}
		}

		// Each receiver is created and registered only if its field is null. onStop unregisters it
		// and nulls the field, so at most one registration is live.
		if ( audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			    localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
		}

		if ( fileDownloaderReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if ( fileDownloaderReceiver != null )
			    localBroadcastManager.registerReceiver( fileDownloaderReceiver, intentFilter );
		}

		if ( audioCacheServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED" );
			intentFilter.addAction( "com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheServiceReceiver != null )
			    localBroadcastManager.registerReceiver( audioCacheServiceReceiver, intentFilter );
		}

		// Before the service connects this only refreshes the seek bar field; onServiceConnected
		// calls it again with a live service.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// Runs before the reference is nulled below, so the bound instance, if any, is passed to
		// the save request.
		AudioCacheService.requestSave( this, audioCacheService );

		// Unbinding and clearing the flags lets the next onStart bind afresh.
		if ( audioServiceBound == true )
		{
			unbindService( audioServiceConnection );
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if ( audioCacheBound == true )
		{
			unbindService( audioCacheServiceConnection );
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		
		if ( audioServiceReceiver != null )
		{
		    localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( fileDownloaderReceiver != null )
		{
            localBroadcastManager.unregisterReceiver( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}

		if ( audioCacheServiceReceiver != null )
		{
            localBroadcastManager.unregisterReceiver( audioCacheServiceReceiver );
			audioCacheServiceReceiver = null;
		}
		
		// Dropping these cached views forces a fresh lookup after the next start.
		statusTextView = null;
		seekBar = null;
	}
	
	/**
	 * Displays the item at the given index and syncs its controls. When getItem returns null
	 * nothing changes, including trackIndex, so the previous episode stays on screen.
	 */
	private void showTrack( int trackIndex )
	{
		if ( playlist == null )
			return;
		
		AudioItem item = playlist.getItem( trackIndex );
		if ( item == null )
			return;

		this.trackIndex = trackIndex;
		
		String title = item.title;
		String description = item.description;
		String date = "";
		// The date is a relative span with minute resolution, abbreviated. If DateParser cannot
		// parse it, the raw pubDate text is shown; an empty or missing pubDate hides the date
		// view.
		if ( item.pubDate != null && item.pubDate.length() > 0 )
		{
			Date releaseDate = DateParser.parse( item.pubDate );
			Date now = new Date();
			
			if ( releaseDate != null )
				date = DateUtils.getRelativeTimeSpanString( releaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
			else
				date = item.pubDate;
		}
		
		TextView tv = ( TextView ) findViewById( R.id.title_text );
		if ( tv != null )
			tv.setText( title );
		
		tv = ( TextView ) findViewById( R.id.track_text );
		if ( this.trackIndex != -1 && playlist != null )
		{
			// Shows a 1-based position. For example, index 0 in a 12-item playlist passes 1 and 12
			// to the x_of_y string.
			String trackinfo = getString( R.string.x_of_y, this.trackIndex + 1, playlist.size() );
			if ( tv != null )
			{
				tv.setText( trackinfo );
				tv.setVisibility( View.VISIBLE );
			}
		}
		else
		{
			if ( tv != null )
				tv.setVisibility( View.GONE );
		}
		
		tv = ( TextView ) findViewById( R.id.date_text );
		if ( date != null && date.length() > 0 )
		{
			if ( tv != null )
			{
				tv.setText( date );
				tv.setVisibility( View.VISIBLE );
			}
		}
		else
		{
			if ( tv != null )
				tv.setVisibility( View.GONE );
		}
		
		TextView descTv = ( TextView ) findViewById( R.id.description_text );
		if ( descTv != null )
		{
			// A null description falls back to the no_description string.
			descTv.setText( description != null ? description : getString( R.string.no_description ) );
		}
		
		TextView header = ( TextView ) findViewById( R.id.artist_heading );
		View line = findViewById( R.id.artist_line );
		TextView artistTv = ( TextView ) findViewById( R.id.artist_text );
		String artist = "";
		
		if ( artist.length() > 0 )
		{
			if ( header != null )
				header.setVisibility( View.VISIBLE );
			if ( line != null )
				line.setVisibility( View.VISIBLE );
			if ( artistTv != null )
			{
				artistTv.setText( artist );
				artistTv.setVisibility( View.VISIBLE );
			}
		}
		else
		{
			if ( header != null )
				header.setVisibility( View.GONE );
			if ( line != null )
				line.setVisibility( View.GONE );
			if ( artistTv != null )
				artistTv.setVisibility( View.GONE );
		}
		
		// Status text comes from the cache, and only when the cache service is bound.
		updateStatusFor( item.uri );
		
		CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
		if ( audioCacheService != null )
			cacheStatus = audioCacheService.getStatus( item.uri );
		
		// The download bar stays visible only while the cache reports DOWNLOADING for this item.
		if ( cacheStatus != CacheItem.CacheState.DOWNLOADING )
			hideDownloadProgress();
		
		// Positions the bar at the saved progress only when it is above 0.
		restoreSeekPosition( item.uri );
		
		// The bar's maximum is durationSeconds times 1000, so 1800 gives 1800000. With a zero
		// duration the previous maximum and total time remain.
		if ( item.durationSeconds > 0 )
		{
			setTotalTime( TimeFormatter.formatDuration( item.durationSeconds ) );
			if ( getSeekBar() != null )
				seekBar.setMax( item.durationSeconds * 1000 );
		}
		
		updateGotoTrackItem();
		updateCacheMenuItems();
		
		// Mirrors the STATE_CHANGED handling of AudioServiceReceiver, so a newly shown track
		// reflects the player's current state without waiting for a broadcast.
		if ( audioService != null )
		{
			updateControlsVisibility( audioService.isPlaying() );
			AudioService.PlayerState s = audioService.getState();
			
			if ( s == AudioService.PlayerState.Playing )
			{
				syncPlaybackUi();
				startBlinker();
				
				// When the cache has no record (NONE) for the file, PLAYING is shown instead.
				CacheItem.CacheState status = resolveCacheStatus( getCurrentFile(), CacheItem.CacheState.PLAYING );
				setStatusText( status );
			}
			else if ( s == AudioService.PlayerState.Paused )
			{
				stopBlinker();

				CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
				setStatusText( status );
			}
			else if ( s == AudioService.PlayerState.Stopped )
			{
				resetSeekBar();
				startBlinker();
			
				CacheItem.CacheState status = resolveCacheStatus( getCurrentFile(), CacheItem.CacheState.STOPPED );
				setStatusText( status );
			}
			else if ( s == AudioService.PlayerState.Preparing )
			{
				startBlinker();
				if ( playlist != null )
				{
					AudioItem aud = playlist.getItem( this.trackIndex );
					// "Buffering" is shown only for a downloadable item that is not cached, or
					// when no cache service is bound.
					if ( aud != null && aud.isDownloadable() == true && ( audioCacheService == null || audioCacheService.isCached( aud.uri ) == false ) )
						setStatusMessage( getString( R.string.buffering ) );
				}
			}
		}
		
		getActivityTitleForAnalytics();
		// Logged on every successful showTrack, under a category built from the page name of
		// pageId.
		Analytics.trackEventWithCategory( "Podcast (" + AppUtils.getActivityName( this, pageId ) + ")", "Show Track", title );
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) == true;
	}
	
	/**
	 * False when unbound. Otherwise any state except queued, downloading, downloaded or playing
	 * allows a download, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload( String fromUri )
	{
		if ( audioCacheService == null )
			return false;
		
		CacheItem.CacheState status = audioCacheService.getStatus( fromUri );
		return ( status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING );
	}
	
	/**
	 * False when unbound; true only for QUEUED or DOWNLOADING.
	 */
	private boolean isDownloading( String fromUri )
	{
		if ( audioCacheService == null )
			return false;
		
		CacheItem.CacheState status = audioCacheService.getStatus( fromUri );
		return ( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING );
	}
	
	/**
	 * Same rules as onPrepareOptionsMenu, except cancel counts only DOWNLOADING. Items whose
	 * visibility already matches are left alone, and the menu is invalidated at most once per
	 * call.
	 */
	private void updateCacheMenuItems()
	{
		boolean updateMenu = false;
		
		if ( audioCacheService != null && playlist != null )
		{
			String fromUri = getCurrentFile();
			boolean canDownload = false;
			
			AudioItem item = playlist.getItem( trackIndex );
			if ( item != null && item.isDownloadable() && audioCacheService.isCached( fromUri ) == false )
				canDownload = true;
			
			if ( downloadItem != null )
			{
				boolean visible = downloadItem.isVisible();
				// Both the local flag (downloadable and not cached) and the canDownload status
				// check must hold.
				boolean newVisible = ( canDownload == true && canDownload( fromUri ) == true );
				if ( visible != newVisible )
				{
					downloadItem.setVisible( newVisible );
					updateMenu = true;
				}
			}
			
			if ( cancelDownloadItem != null )
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = ( canDownload == true && audioCacheService != null && audioCacheService.getStatus( fromUri ) == CacheItem.CacheState.DOWNLOADING );
				if ( visible != newVisible )
				{
					cancelDownloadItem.setVisible( newVisible );
					updateMenu = true;
				}
			}
			
			if ( deleteItem != null )
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = ( audioCacheService.isCached( getCurrentFile() ) == true );
				if ( visible != newVisible )
				{
					deleteItem.setVisible( newVisible );
					updateMenu = true;
				}
			}
		}
		else
		{
			if ( downloadItem != null )
			{
				if ( downloadItem.isVisible() == true )
				{
					downloadItem.setVisible( false );
					updateMenu = true;
				}
			}
			
			if ( cancelDownloadItem != null )
			{
				if ( cancelDownloadItem.isVisible() == true )
				{
					cancelDownloadItem.setVisible( false );
					updateMenu = true;
				}
			}
			
			if ( deleteItem != null )
			{
				if ( deleteItem.isVisible() == true )
				{
					deleteItem.setVisible( false );
					updateMenu = true;
				}
			}
		}
		
		if ( updateMenu == true )
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Returns the cache state for a file, or defaultStatus when unbound or when the cache reports
	 * NONE. For example, an unbound cache with a PLAYING default gives PLAYING, and a DOWNLOADED
	 * entry gives DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheStatus( String file, CacheItem.CacheState defaultStatus )
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if ( audioCacheService != null )
			status = audioCacheService.getStatus( file );
		
		if ( status == CacheItem.CacheState.NONE )
			status = defaultStatus;
		
		return status;
	}

	/**
	 * Visible when the service holds this playlist, a track is shown, and the playlist's current
	 * index differs from it. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if ( gotoTrackItem != null )
		{
			boolean visible = gotoTrackItem.isVisible();
			boolean newVisible = ( audioService != null && trackIndex != -1 && isPlaylistActive() == true && ( playlist == null || playlist.getCurrentIndex() != trackIndex ) );
			
			if ( visible != newVisible )
			{
				gotoTrackItem.setVisible( newVisible );
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Shows exactly one of the play and pause buttons. The button area's click action matches, so
	 * tapping anywhere in it toggles playback.
	 */
	private void updateControlsVisibility( boolean playing )
	{
		if ( playButton == null )
			playButton = ( ImageButton ) findViewById( R.id.play );

		if ( pauseButton == null )
			pauseButton = ( ImageButton ) findViewById( R.id.pause );

		if ( buttonsView == null )
			buttonsView = findViewById( R.id.buttons );

		if ( buttonsView != null )
			buttonsView.setOnClickListener( playing ? pauseClickListener : playClickListener );

		if ( playButton != null )
			playButton.setVisibility( playing ? View.GONE : View.VISIBLE );

		if ( pauseButton != null )
			pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
	}
	
	/**
	 * Calls stop on statusBlinker and makes the current time visible again, since the blinker may
	 * have left it invisible.
	 */
	private void startBlinker()
	{
		if ( statusBlinker != null && currentTimeView != null )
		{
			statusBlinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}
	
	/**
	 * Calls start on statusBlinker, whose runnable toggles the current-time view between visible
	 * and invisible.
	 */
	private void stopBlinker()
	{
		if ( statusBlinker != null )
			statusBlinker.start();
	}
	
	/**
	 * Moves the bar and time text to the position the cache stored for the file. A stored 0 or an
	 * unbound cache leaves them unchanged.
	 */
	private void restoreSeekPosition( String fromUri )
	{
		if ( audioCacheService != null )
		{
			int seekPos = audioCacheService.getProgress( fromUri );
			if ( seekPos > 0 && getSeekBar() != null )
			{
				seekBar.setProgress( seekPos );

				String time = TimeFormatter.formatTime( seekPos );
				setCurrentTime( time );
			}
		}
	}
	
	/**
	 * Lazily caches the current-time view, which the blinker runnable also uses.
	 */
	private void setCurrentTime( String time )
	{
		if ( currentTimeView == null )
			currentTimeView = ( TextView ) findViewById( R.id.time_current );
		
		if ( currentTimeView != null )
			currentTimeView.setText( time );
	}
	
	private void setTotalTime( String time )
	{
		if ( totalTimeView == null )
			totalTimeView = ( TextView ) findViewById( R.id.time_total );
		
		if ( totalTimeView != null )
			totalTimeView.setText( time );
	}

	/**
	 * Looks the bar up again if onStop cleared it, then zeroes both the bar and the time text.
	 */
	private void resetSeekBar()
	{
		if ( seekBar == null )
			seekBar = ( SeekBar ) findViewById( R.id.seekbar );

		if ( seekBar != null )
			seekBar.setProgress( 0 );

		setCurrentTime( "0:00" );
	}
	
	private void hideDownloadProgress()
	{
		if ( downloadProgress == null )
			downloadProgress = ( ProgressBar ) findViewById( R.id.download_progress );
    	
		if ( downloadProgress != null )
			downloadProgress.setVisibility( View.GONE );
	}
	
	/**
	 * Free text for the status line, used for buffering, byte progress, deletion and error
	 * messages.
	 */
	private void setStatusMessage( String message )
	{
		if ( statusTextView == null )
			statusTextView = ( TextView ) findViewById( R.id.status_text );

		if ( statusTextView != null )
			statusTextView.setText( message );
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its own label from
	 * getLabel.
	 */
	private void setStatusText( CacheItem.CacheState status )
	{
		if ( statusTextView == null )
			statusTextView = ( TextView ) findViewById( R.id.status_text );

        if ( statusTextView != null )
		{
			if ( status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY )
				statusTextView.setText( "" );
			else
			{
				String s = status.getLabel( this );
				statusTextView.setText( s );
			}
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile rejects empty
	 * strings, so broadcasts never match that case.
	 */
	private String getCurrentFile()
	{
		if ( playlist != null )
		{
			AudioItem aud = playlist.getItem( trackIndex );
			if ( aud != null )
				return aud.uri;
		}
		
		return "";
	}
	
	/**
	 * True only when the service holds this playlist and its current track index equals the shown
	 * one.
	 */
	private boolean isCurrentTrackActive()
	{
		return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) == true && audioService.currentTrackIndex == trackIndex );
	}
	
	private boolean isCurrentFile( String file )
	{
		return ( file != null && file.length() > 0 && file.equals( getCurrentFile() ) );
	}
	
	/**
	 * Returns 0 when the seek bar is not in the layout.
	 */
	private int getSeekPosition()
	{
		if ( getSeekBar() != null )
			return seekBar.getProgress();

		return 0;
	}
	
	/**
	 * Does nothing until the cache service is bound.
	 */
	private void updateStatusFor( String fromUri )
	{
		if ( audioCacheService != null )
		{
			CacheItem.CacheState status = audioCacheService.getStatus( fromUri );
			setStatusText( status );
		}
	}
	
	/**
	 * Finds the seek bar again on every call. If the service holds a track and is on the shown
	 * one, the bar takes the service's duration and position; otherwise the cache's saved progress
	 * is shown. A new change listener replaces the previous one on each call.
	 */
	private void syncPlaybackUi()
	{
		seekBar = ( SeekBar ) findViewById( R.id.seekbar );

		if ( seekBar != null && audioService != null )
		{
			boolean isCurrentFile = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) == true && audioService.currentTrackIndex == trackIndex );

			if ( audioService.hasTrack() == true && isCurrentFile )
			{
				seekBar.setMax( audioService.getDuration() );
				
				int seekPos = audioService.getCurrentPosition();
				String time = "";
				
				if ( seekPos > 0 )
				{
					seekBar.setProgress( seekPos );
					time = TimeFormatter.formatTime( seekPos );
				}
				else
				{
					seekBar.setProgress( 0 );
					time = "0:00";
				}
				
				setCurrentTime( time );
				
				int duration = audioService.getDuration();
				
				if ( duration > 0 )
					time = TimeFormatter.formatTime( duration );
				else
					time = "0:00";
				
				setTotalTime( time );
				
				// Starts the one-second refresh loop of seekBarUpdater; each run posts itself
				// again while the service is playing.
				if ( audioService.isPlaying() == true )
					seekBar.postDelayed( seekBarUpdater, 1000 );
			}
			else
			{
				// For a track the service is not on, the stored progress from the cache is shown,
				// or 0 when there is no cache or item.
				AudioItem aud = null;
				if ( this.playlist != null )
					aud = this.playlist.getItem( this.trackIndex );

				if ( audioCacheService != null && aud != null )
				{
					int seekPos = audioCacheService.getProgress( aud.uri );
					String time = "";
					
					if ( seekPos > 0 )
					{
						seekBar.setProgress( seekPos );
						time = TimeFormatter.formatTime( seekPos );
					}
					else
					{
						seekBar.setProgress( 0 );
						time = "0:00";
					}
	
					setCurrentTime( time );
				}
				else
					seekBar.setProgress( 0 );
			}
			
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() 
			{
				@Override
				public void onStopTrackingTouch( SeekBar seekBar ) 
				{
				}
				
				@Override
				public void onStartTrackingTouch( SeekBar seekBar ) 
				{
				}
				
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) 
				{
					// A user drag seeks the service only when it is on this track. The time text
					// and stored progress update in either case, so a later play resumes from the
					// dragged point.
					if ( fromUser == true && audioService != null )
					{
						boolean isCurrentFile = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) == true && audioService.currentTrackIndex == trackIndex );
						if ( isCurrentFile )
							audioService.seekTo( progress );
						
						String s = TimeFormatter.formatTime( progress );
						setCurrentTime( s );
						
						if ( audioCacheService != null )
							audioCacheService.setProgress( getCurrentFile(), progress );
					}
				}
			} );

			// The pause button shows only when the service is playing the shown track.
			updateControlsVisibility( audioService.isPlaying() == true && isCurrentFile );
		}
	}

	/**
	 * Connection to the playback service. The binder must be a ServiceBinder, and a null reference
	 * leaves the activity unbound.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service ) 
		{
			audioService = ( AudioService ) ( ( ServiceBinder ) service ).serviceReference.get();

			if ( audioService == null )
				return;

			audioServiceBound = true;
			
			// Runs before playlist reconciliation, so the bar reflects whatever the service was
			// already playing.
			syncPlaybackUi();
			
			if ( playlist != null )
			{
				Playlist p = audioService.getPlaylist();
			
				// An empty service gets this playlist. A matching one is adopted so both sides
				// share one instance. A different playlist replaces the service's only when it is
				// not preparing, playing or paused, so other playback is not interrupted.
				if ( p == null || p.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
				}
				else
				{
					if ( playlist.isSamePlaylist( p ) == true )
					{
						playlist = p;
					}
					else
					{
		    			if ( p.playerState != AudioService.PlayerState.Preparing &&
		    					p.playerState != AudioService.PlayerState.Playing &&
		    					p.playerState != AudioService.PlayerState.Paused )
		    			{
		    				audioService.setPlaylist( playlist );
		    				audioService.playerType = 2;
		    			}
					}
				}

				supportInvalidateOptionsMenu();

				if ( audioService != null )
				{
					// When the shown track is the paused current item, the blinker is started so
					// the paused position flashes.
					if ( playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlayerState.Paused )
					{
						AudioItem aud = playlist.getCurrentItem();
						if ( aud != null && aud.isSameTrack( audioService.getCurrentItem() ) == true )
						{
							stopBlinker();
						}
					}
				}
			}
			else
			{
				// Without a local playlist, the service's playlist is adopted when its type is 2
				// and its id starts with this class name plus "/", or the class name contains the
				// id; the view then jumps to the service's current track.
				Playlist p = audioService.getPlaylist();
				if ( p != null && p.size() > 0 && audioService.getPlayerType() == 2 )
				{
					String className = Podcast21690_Episode.this.getClass().getName();
	    			if ( p.id != null && ( p.id.startsWith( className + "/" ) || className.contains( p.id ) ) )
	    			{
	    				playlist = p;
	    				showTrack( playlist.getCurrentIndex() );
	    			}
	    		}
	    	}
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) 
		{
			// Clears the reference so later calls fall back to intents or skip service work.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to the cache service. The shared cache file is loaded and merged before this
	 * screen's own file is selected, in the same order as the already-bound branch of onStart.
	 */
	private final ServiceConnection audioCacheServiceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service ) 
		{
			audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceReference.get();
			audioCacheBound = true;
			
			if ( audioCacheService != null )
			{
				audioCacheService.loadAndMerge( "audio_cache.dat" );
				audioCacheService.setCurrent( "Podcast21690_cache.dat" );

				if ( playlist != null )
				{
					AudioItem item = null;
					item = playlist.getItem( trackIndex );
					if ( item != null )
					{
						updateStatusFor( item.uri );

                        // When the player is on this track, the live position set by
                        // syncPlaybackUi is kept instead of the saved one.
                        boolean resumeStreaming = false;
                        if ( audioService != null )
                        {
                            if ( playlist.isSamePlaylist( audioService.getPlaylist() ) == true && audioService.currentTrackIndex == trackIndex )
                                resumeStreaming = true;
                        }

                        if ( resumeStreaming == false )
                            restoreSeekPosition( item.uri );
					}

					// The cache is now available, so the download, cancel and delete items can be
					// computed.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) 
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Handles player broadcasts. State changes apply only to the shown track; positions are stored
	 * for it; track changes move the screen along with the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive( Context context, Intent intent ) 
	    {
			String action = intent.getAction();
			if ( "com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals( action ) )
			{
				String playerState = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.STATE" );
				int playerType = intent.getIntExtra( "com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0 );
				AudioItem currentItem = intent.getParcelableExtra( "com.mivorio.dev278432.app601131.extra.CURRENT_ITEM" );
				
				// Any mismatch resets the controls. Examples are another player type, no current
				// item, or a playlist current index other than trackIndex, as when the service
				// plays a different episode.
				if ( playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || currentItem.isSameTrack( playlist.getCurrentItem() ) == false )
				{
					resetSeekBar();
					updateControlsVisibility( false );
					startBlinker();
				}
				else
				{
					// The STATE extra must hold the exact name of a PlayerState constant for
					// valueOf to succeed.
					AudioService.PlayerState s = AudioService.PlayerState.valueOf( playerState );
					updateControlsVisibility( s == AudioService.PlayerState.Playing );

					if ( s == AudioService.PlayerState.Playing )
					{
						syncPlaybackUi();
						startBlinker();
						
						CacheItem.CacheState status = resolveCacheStatus( getCurrentFile(), CacheItem.CacheState.PLAYING );
						setStatusText( status );
					}
					else if ( s == AudioService.PlayerState.Paused )
					{
						stopBlinker();

						CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
						setStatusText( status );
					}
					else if ( s == AudioService.PlayerState.Stopped )
					{
						resetSeekBar();
						startBlinker();
					
						CacheItem.CacheState status = resolveCacheStatus( getCurrentFile(), CacheItem.CacheState.STOPPED );
						setStatusText( status );
					}
					else if ( s == AudioService.PlayerState.Preparing )
					{
						startBlinker();
						if ( playlist != null )
						{
							AudioItem aud = playlist.getItem( trackIndex );
							if ( aud != null && aud.isDownloadable() == true && ( audioCacheService == null || audioCacheService.isCached( aud.uri ) == false ) )
								setStatusMessage( getString( R.string.buffering ) );
						}
					}

  					// The goto item is rechecked only when playback starts.
  					if ( s == AudioService.PlayerState.Playing )
						updateGotoTrackItem();
                }
			}
			else if ( "com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Each position update for the shown file moves the bar and is saved to the cache,
				// so the position survives leaving the screen.
				String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FILE" );
				if ( isCurrentFile( fromUri ) )
				{
					int seekPos = intent.getIntExtra( "com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0 );
					
					if ( getSeekBar() != null )
					{
						seekBar.setProgress( seekPos );
						String s = TimeFormatter.formatTime( seekPos );
						setCurrentTime( s );
					}
					
					if ( audioCacheService != null )
						audioCacheService.setProgress( fromUri, seekPos );
				}
			}
			else if ( "com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
			}
			else if ( "com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals( action ) )
			{
				// Follows the service to its new track, but only when it plays this playlist and
				// the index differs from the shown one.
				int trackIndex = intent.getIntExtra( "com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1 );
				if ( trackIndex != Podcast21690_Episode.this.trackIndex && isPlaylistActive() == true )
					showTrack( trackIndex );
			}
			else if ( "com.mivorio.dev278432.app601131.broadcast.ERROR".equals( action ) )
			{
				// The error label is shown only while the service is bound.
				if ( audioService != null )
				{
					CacheItem.CacheState status = CacheItem.CacheState.ERROR;
					setStatusText( status );
				}
			}
	    }
	}

	private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            // Uses the preferred mode, then records a play event with the same labels as the
            // context menu.
            playWithMode( playerType );

            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory( "Podcast Episode", "Play", "Podcast21690" );
        }
    };

	private final PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Needs a valid trackIndex. When the service is bound it first receives this playlist, type 2
	 * and autoplay. Local files and assets play at once; live streams and non-downloadable items
	 * start nothing here. Other items need the cache: cached or STREAM mode plays, and any other
	 * mode downloads with autoplay.
	 */
	private void playWithMode( PlaybackMode mode )
    {
        if ( playlist == null || playlist.isValidIndex( trackIndex ) != true )
            return;

        if ( audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 2;
            audioService.setAutoPlay( true );
        }

        AudioItem item = playlist.getItem( trackIndex );
        if ( item != null )
        {
            Intent intent;
            int seekTo;

            if ( item.isLocalFile() || item.isAsset() )
            {
                intent = new Intent( "com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                intent.putExtra( "com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex );
                intent.putExtra( "com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2 );

                // The bar position is both passed as SEEK_TO and stored in the cache, so playback
                // resumes where the bar stands.
                seekTo = getSeekPosition();
                intent.putExtra( "com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo );
                if ( audioCacheService != null )
                    audioCacheService.setProgress( item.uri, seekTo );

                // Status is set optimistically before the service reports its state.
                setStatusText( CacheItem.CacheState.PLAYING );

                startAudioService( intent );
            }
            else if ( item.isLiveStream() || item.isDownloadable() == false )
            {
            }
            else
            {
                // Playing a remote downloadable item requires the bound cache service.
                if ( audioCacheService == null )
                    Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
                else
                {
                    if ( audioCacheService.isCached( item.uri ) == true )
                    {
                        intent = new Intent( "com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                        intent.putExtra( "com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex );
                        intent.putExtra( "com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2 );

                        seekTo = getSeekPosition();
                        intent.putExtra( "com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo );
                        audioCacheService.setProgress( item.uri, seekTo );

                        CacheItem.CacheState cacheState;

                        // A cached file shows STREAMING only when the service is already streaming
                        // this same file.
                        if ( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) == true && audioService.isStreaming() == true )
                            cacheState = CacheItem.CacheState.STREAMING;
                        else
                            cacheState = CacheItem.CacheState.PLAYING;

                        setStatusText( cacheState );

                        startAudioService( intent );
                    }
                    else
                    {
                        if ( mode == PlaybackMode.STREAM )
                        {
                            intent = new Intent( "com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                            intent.putExtra( "com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex );
                            intent.putExtra( "com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2 );

                            seekTo = getSeekPosition();
                            intent.putExtra( "com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo );
                            audioCacheService.setProgress( item.uri, seekTo );

                            CacheItem.CacheState cacheState;

                            // An uncached file shows PLAYING only when the service is already
                            // playing a cached copy of it.
                            if ( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) == true && audioService.isPlayingCachedFile() == true )
                                cacheState = CacheItem.CacheState.PLAYING;
                            else
                                cacheState = CacheItem.CacheState.STREAMING;

                            setStatusText( cacheState );

                            startAudioService( intent );
                        }
                        else
                        {
                            // Nothing happens when the file is already queued, downloading,
                            // downloaded or playing, or when the uri is empty.
                            if ( canDownload( item.uri ) == true )
                            {
                                String fromUri = item.uri;
                                if ( fromUri != null && fromUri.length() > 0 )
                                {
                                    if ( NetworkState.isStorageAvailable() == true )
                                    {
                                        audioCacheService.setProgress( item.uri, getSeekPosition() );

                                        // The PendingIntent starts playback once the download
                                        // finishes; a false return from download shows a toast.
                                        if ( audioCacheService.download( fromUri, false, true, Podcast21690.createPlayIntent( this,
                                                playlist, trackIndex, item.title, RequestCodes.next() ) ) == false )
                                            Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
                                    }
                                    else
                                        Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Starting the service keeps it alive beyond this binding. If not yet bound, it is bound now
	 * and the connection callback syncs the UI; otherwise the UI is synced immediately.
	 */
	private void startAudioService( Intent intent )
    {
        startService( intent );
        if ( audioServiceBound != true )
        {
            audioServiceBinding = true;
            bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
        }
        else
            syncPlaybackUi();
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            pausePlayback();
        }
    };

    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Acts only when the service is on the shown track. The cache is marked PAUSED before the
     * PAUSE intent is sent.
     */
    private void pausePlayback()
    {
        if ( audioService == null || playlist == null )
            return;

        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) != true || audioService.currentTrackIndex != trackIndex )
            return;

        if ( audioCacheService != null )
            audioCacheService.setStatus( getCurrentFile(), CacheItem.CacheState.PAUSED );

        Intent intent = new Intent( "com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
        startService( intent );
    }

	/**
	 * Refresh loop started by syncPlaybackUi. The bar moves only while the service is on the shown
	 * track, and the loop posts itself again every second while the service plays anything. A
	 * paused service gets one last update, then the loop stops.
	 */
	private final Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run() 
		{
			if ( seekBar != null && audioService != null && ( audioService.isPlaying() == true || audioService.isPaused() == true ) )
			{
				boolean isCurrentFile = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) == true && audioService.currentTrackIndex == trackIndex );

				if ( isCurrentFile == true )
				{
					int seekPos = audioService.getCurrentPosition();
					String time = "";
					
					if ( seekPos > 0 )
					{
						seekBar.setProgress( seekPos );
						time = TimeFormatter.formatTime( seekPos );
					}
					else
					{
						seekBar.setProgress( 0 );
						time = "0:00";
					}
					
					setCurrentTime( time );
				}
				
				if ( audioService.isPlaying() == true )
					seekBar.postDelayed( seekBarUpdater, 1000 );
			}
		}
	};

	/**
	 * Handles raw downloader broadcasts for the shown file only, matched by the FROM_URI extra.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive( Context context, Intent intent ) 
	    {
			String action = intent.getAction();
			if ( "com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
				{
					int totalSize;
					long bytesDownloaded = intent.getLongExtra( "com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0 );
					long bytesTotal = intent.getLongExtra( "com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0 );
					// With a known total, the status shows "x of y" and the bar is scaled through
					// toProgressValue. With no total (0), only the downloaded size is shown and
					// the bar is untouched.
					if ( bytesTotal > 0 )
					{
						String size = TimeFormatter.formatProgress( context, bytesDownloaded, bytesTotal, context.getString( R.string.downloading_x_of_y_bytesize ) );
						setStatusMessage( size );

						totalSize = TimeFormatter.toProgressValue( bytesDownloaded );
						int max = TimeFormatter.toProgressValue( bytesTotal );
						
						if ( downloadProgress == null )
					    	downloadProgress = ( ProgressBar ) findViewById( R.id.download_progress );
					    
				    	if ( downloadProgress != null )
				    	{
					    	downloadProgress.setMax( max );
					       	downloadProgress.setProgress( totalSize );
					    	// The bar hides once the scaled progress reaches the scaled total, for
					    	// example when both values are equal.
					    	downloadProgress.setVisibility( totalSize < max ? View.VISIBLE : View.GONE );
				    	}
					}
					else
					{
						String size = TimeFormatter.formatSize( context, bytesDownloaded, context.getString( R.string.downloading_x_bytesize ) );
						setStatusMessage( size );
					}

					updateCacheMenuItems();
				}
			}
			else if ( "com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
				{
					CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
					setStatusText( status );

					hideDownloadProgress();

					updateCacheMenuItems();
				}
			}
			else if ( "com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
				{
					String error = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE" );
                    // A non-empty error message is shown through the error_message string;
                    // otherwise the generic ERROR label is used.
                    if ( error != null && error.length() > 0 )
					{
                        setStatusMessage( context.getString( R.string.error_message, error ) );
					}
					else
					{
						CacheItem.CacheState status = CacheItem.CacheState.ERROR;
						setStatusText( status );
					}

					hideDownloadProgress();

					updateCacheMenuItems();
				}
			}
	    }
	}

	/**
	 * Handles cache-service broadcasts. Except for LOADED, each branch acts only when the uri
	 * extra equals the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive( Context context, Intent intent ) 
	    {
			String action = intent.getAction();
			if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FILENAME" );
				if ( filename != null )
				{
					// Refreshes the menu only for the two cache files this screen loads.
					if ( filename.equals( "audio_cache.dat" ) || filename.equals( "Podcast21690_cache.dat" ) )
						updateCacheMenuItems();
				}
			}
			else if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
					updateCacheMenuItems();
			}
			else if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
				{
					hideDownloadProgress();
					updateCacheMenuItems();

					CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
					setStatusText( status );
					
					// Marks the file DOWNLOADED in the cache and, when the player is on this
					// track, saves its live position at the same time.
					if ( audioCacheService != null && playlist != null )
					{
						// -1 means the audio service is not on this track. In that case only the
						// status is stored and the saved seek position is left as it was.
						int seekPos = -1;
						if ( isCurrentTrackActive() == true )
							seekPos = audioService.getCurrentPosition();
						
						if ( seekPos != -1 )
							audioCacheService.setProgress( fromUri, seekPos, CacheItem.CacheState.DOWNLOADED );
						else
							audioCacheService.setStatus( fromUri, CacheItem.CacheState.DOWNLOADED );
					}
				}
			}
			else if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
				{
					// The deleted message stays for 4500 ms before the runnable below replaces it.
					setStatusMessage( context.getString( R.string.status_deleted ) );
					
					if ( handler != null )
					{
						handler.postDelayed( new Runnable()
						{
							@Override
							public void run() 
							{
								CacheItem.CacheState status;
								// The status shown after the delay is PLAYING or PAUSED from the
								// player when bound, otherwise the cache's current state for the
								// file.
								if ( audioService != null )
								{
									if ( audioService.isPlaying() == true )
									{
										status = CacheItem.CacheState.PLAYING;
										setStatusText( status );
									}
									else if ( audioService.isPaused() == true )
									{
										status = CacheItem.CacheState.PAUSED;
										setStatusText( status );
									}
									else if ( audioCacheService != null )
									{
										status = audioCacheService.getStatus( getCurrentFile() );
										setStatusText( status );
									}
								}
								else if ( audioCacheService != null )
								{
									status = audioCacheService.getStatus( getCurrentFile() );
									setStatusText( status );
								}
								updateCacheMenuItems();
							}
						}, 4500 );
					}
					
					// The toast appears at once, independent of the delayed status refresh.
					Toast.makeText( Podcast21690_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
				}
			}
			else if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
				{
					// A cancelled download shows CANCELLED and updates the menu.
					CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
					setStatusText( status );
					updateCacheMenuItems();
				}
			}
			else if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
				{
					String error = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE" );
                    if ( error != null && error.length() > 0 )
					{
                        setStatusMessage( context.getString( R.string.error_message, error ) );
					}
					else
					{
						CacheItem.CacheState status = CacheItem.CacheState.ERROR;
						setStatusText( status );
					}
					updateCacheMenuItems();
				}
			}
			else if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
			{
				// Unlike the other cache broadcasts, this one carries the file in the FILE extra.
				String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FILE" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() ) )
				{
					String statusString = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.STATUS" );
					if ( statusString != null )
					{
						// STATUS must be the exact name of a CacheState constant for valueOf to
						// succeed.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf( statusString );
						setStatusText( status );
						updateCacheMenuItems();
					}
				}
			}
	    }
	}

	/**
	 * Non-null only while registered, from onStart to onStop.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Each run swaps the current-time view between visible and invisible, driven by
	 * statusTextVisible. startBlinker forces the view visible again.
	 */
	private final Blinker statusBlinker = new Blinker( new Runnable() 
	{
		@Override
		public void run() 
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( statusTextVisible ? View.VISIBLE : View.INVISIBLE );  
				statusTextVisible = !statusTextVisible;
			}
		}
	} );

    /**
     * Ids for items added in onCreateContextMenu and matched in onContextItemSelected; addMenuItem
     * relies on each being distinct.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 0x0b;
    private static final int MENU_DOWNLOAD = 0x0c;
    private static final int MENU_CANCEL_DOWNLOAD = 0x0d;
    private static final int MENU_STREAM = 0x0e;
    private static final int MENU_PLAY = 0x0f;
	private static final int MENU_PAUSE = 0x10;
	private static final int MENU_STOP = 0x11;
	private static final int MENU_REWIND = 0x12;
	private static final int MENU_DELETE = 0x13;
}
