/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a list, and drives
 * playback by sending intents to a bound audio service, while a bound cache service tracks
 * downloaded copies of tracks. onStart binds both services and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so the services and receivers are live only
 * between those calls. Playback events come back through the receivers, which update the seek bar,
 * title, play/pause buttons and the blinking time text. Shuffle and repeat modes are kept in
 * shared preferences and pushed into both the activity's playlist and the service's copy, and
 * long-press menus start sound-setting, sharing and track-info lookups.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Audio activity class
 */
@SuppressWarnings("all")
public class Audio45698
		extends AndromoActivity
		implements View.OnClickListener,
			PlaylistAdapter.PlaylistItemListener,
			PlaylistAdapter.ContextMenuListener
{
	// The request code of the "write settings" permission
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shown while track info is being fetched. Preparing this dialog in onPrepareDialog is what
	 * starts the fetch, and each loader path removes it before the track info dialog is shown.
	 */
	private static final int DIALOG_FETCHING_TRACK_INFO = 3;

	// Context menu groups
	private static final int MENU_GET_RINGTONE = 1;
	/**
	 * Each context menu entry uses one of these values as its group id and the playlist position
	 * as its item id, so onContextItemSelected switches on the group and reads the track index
	 * from the item id.
	 */
	private static final int MENU_GET_NOTIFICATION = 2;
	private static final int MENU_GET_ALARM = 3;
	private static final int MENU_CMD_SHARE_AUDIO = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_PLAY_LATER = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_DOWNLOADED = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// Request codes for the sound types
	private static final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * Used both as the requestCode passed to ActivityCompat.requestPermissions and as
	 * pendingRequestCode; setSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 to
	 * the ringtone, notification and alarm sound types.
	 */
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;

	/**
	 * Static, so one helper is shared by every instance of this activity; only isParentReachable
	 * uses it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// The current audio service player type
	private PlayerType playerType = PlayerType.STREAM;

	// Toolbar background color
	private int accentColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeId, and it is passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int accentTheme = -1;

	// Toast that we may display occasionally to give the user feedback
	private Toast toast = null;

	// Pending sound request
	private int pendingRequestCode = -1;
	/**
	 * With pendingRequestCode this holds a sound request while a permission dialog or the system
	 * write-settings screen is open. -1 in either field means nothing is pending, and the cancel,
	 * deny and completion paths reset both to -1.
	 */
	private int pendingTrackIndex = -1;

	// The playback control color filters
	private int activeColor = 0xdfffffff;
	/**
	 * Both start with the same value until applyToolbarColors derives them from the toolbar theme;
	 * inactiveColor tints the shuffle and repeat indicators while their mode is off.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * Shared by saveListPosition and restoreListPosition, which store and restore the first fully
	 * visible row.
	 */
	private LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;
	private MenuItem refreshMenuItem;
	/**
	 * True only when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu checks it to start the spinner once the item is found, and it survives
	 * recreation through the saved instance state.
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	/**
	 * Result of Playlist.isExpandable. When true the playlist comes from the playlist manager
	 * service through load, expand and save requests; when false onCreate builds it directly from
	 * the resource arrays.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready; onCreate
	 * sets it false, and the service connection and refreshPlaylistAdapter clear it after acting.
	 */
	private boolean pendingAutoPlay;

	/**
	 * These switches gate both adding the matching context menu entries and acting on them in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;

	private CacheSyncTask cacheSyncTask;
	/**
	 * Both fields hold the same task started on each cache-service connection; onStop cancels it
	 * through cacheSyncTask, while cacheSynchronizer is cleared when the service disconnects.
	 */
	private CacheSyncTask cacheSynchronizer;

	// The audio service
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bindService while a first one is still waiting for
	 * onServiceConnected; onStop clears it together with serviceBound after unbinding.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * On connection the activity adopts the service's playlist when it matches its own, or gives
	 * the service its playlist when the service has none or an empty one, then runs any queued
	 * auto-play. A non-empty service playlist that does not match is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
        	// We've bound to the service, cast the IBinder and get the service instance
        	audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        	// refreshPlaybackUi and every check below read audioService and serviceBound, so both
        	// must be set before the rest of this method runs.
        	serviceBound = true;

			// Update the seek bar
			refreshPlaybackUi();

			// A fresh activity attached to a paused service would show a steady time, so the blink
			// is restarted here.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused)
				startTimeBlink();

			// With no playlist yet, for example while the manager is still loading it, this block
			// is skipped and refreshPlaylistAdapter handles auto-play once the playlist arrives.
			if (playlist != null && audioService != null)
			{
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist != null && servicePlaylist.size() != 0)
            	{
            		// Adopting the service's instance makes the activity and the service share one
            		// Playlist object, so index and state changes made by the service show in the
            		// adapter without copying.
            		if (playlist.matches(servicePlaylist))
            		{
            			// Use the service's copy of our playlist
            			playlist = servicePlaylist;
            			// Each hand-over or adoption of a playlist resets the service's retry
            			// count and turns auto-resume off, the same pair of steps used before play
            			// requests elsewhere.
            			audioService.retryCount = 0;
            			audioService.setAutoResume(false);
            			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            			if (adapter != null)
            				adapter.setPlaylist(servicePlaylist);
            		}
            	}
            	else
            	{
    				// Here the service had no playlist or an empty one, so it takes the
    				// activity's.
    				audioService.setPlaylist(playlist);
    				audioService.retryCount = 0;
    				audioService.setAutoResume(false);
            	}

            	// Any track we want to auto-play?
    			if (autoPlayTrack >= 0)
    			{
    				// An explicit track index from the launch intent wins over pendingAutoPlay;
    				// both are cleared so refreshPlaylistAdapter does not start the same track
    				// again.
    				playTrackAt(autoPlayTrack);
    				autoPlayTrack = -1;
    				pendingAutoPlay = false;
    			}
    			// Are we expecting to be auto-playing once we get the playlist loaded?
    			else if (pendingAutoPlay)
    			{
    				// Start playing the first track
    				playTrackAt(0);
					pendingAutoPlay = false;
    			}
			}

			// Runs after the service is set because getShuffleMode and getRepeatMode fall back to
			// the service's modes.
			updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
        	// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
        	// to null.
        	serviceBound = false;
        }
    };

	// The audio cache service
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * On connection the cache service is switched to the shared cache file, a different file it
	 * had open is saved and unregistered first, this activity's own cache file is handed to a
	 * loader for merging, and a background sync of item cache states starts.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
        	// We've bound to the service, cast the IBinder and get the service instance
        	audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        	cacheServiceBound = true;

            String filename = "audio_cache.dat";
            if (filename.length() > 0)
            {
                // With no cache loaded yet the service only loads the shared file; a different
                // file already loaded is saved under its own name before the switch.
                if (audioCacheService.currentCache == null)
                {
                    // Have the service try to load the cache file
                    audioCacheService.switchCache(filename, false);
                }
                else if (!filename.equals(audioCacheService.currentFileName))
                {
                    if (audioCacheService.currentFileName != null && audioCacheService.currentFileName.length() > 0)
                    {
                    	// Save the cache to the old file before switching to the new one
                    	audioCacheService.saveCache(audioCacheService.currentFileName);
                    	AudioCacheService.registerCache(audioCacheService.currentFileName, null);
                    	audioCacheService.switchCache(filename, false);
                    }
                    else
                    {
                        // With no previous file name there is nothing to save, and switchCache is
                        // called with true instead of false.
                        audioCacheService.switchCache(filename, true);
                    }
                }
            }

            // Merge this activity's cache file into the cache if it hasn't been yet
            filename = "Audio45698_cache.dat";
            // The merge is skipped when AudioCacheService.isNotFound reports the per-activity file
            // or when that file is already the current cache file.
            if (filename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, filename)
            		&& !filename.equals(audioCacheService.currentFileName))
            {
            	// Start loading and merging the cache file
            	Intent cacheLoadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
            	// The loader gets the file name plus a merge-and-delete flag; it is started
            	// through the cache service's context rather than this activity's.
            	cacheLoadIntent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.FILENAME", filename);
            	cacheLoadIntent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE", true);
            	audioCacheService.startService(cacheLoadIntent);
            }

            // A sync runs after every connection, which happens after each onStart; the task reads
            // the playlist and both services from the activity on a background thread.
            cacheSynchronizer = cacheSyncTask = new CacheSyncTask();
            // Set before execute so doInBackground can reach the activity's playlist and services.
            cacheSyncTask.activity = Audio45698.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
        	cacheServiceBound = false;
        	// The task itself is not cancelled here; onStop cancels it through cacheSyncTask.
        	cacheSynchronizer = null;
        }
    };

	/**
	 * Each receiver field is created and registered in onStart only when it is null, and
	 * unregistered and set to null in onStop, so a non-null field means the receiver is
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	// Playlist and autoplay info
	private Playlist playlist;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none; it is consumed
	 * once, by whichever of the service connection and refreshPlaylistAdapter first finds both a
	 * playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Broadcast receiver for audio cache service events
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcast receiver for audio service events
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Events are dropped unless the service's playlist matches this activity's, so
			// broadcasts about another playlist never touch this screen.
			if (!isPlayingCurrentPlaylist())
				return;

			// STATE_CHANGED
			if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.STATE");
				intent.getIntExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing, so the sender must always
				// include a valid PlayerState name.
				switch (AudioService.PlayerState.valueOf(stateName))
				{
				// A new track is being prepared: the title shows the service's now-playing text,
				// the pause button shows, and progress restarts from 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					resetTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop sets seekBar to null, so a stop event that arrives later looks the
					// view up again.
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
			        resetTitleBlink();
					// After a stop the title is cleared unless it still shows the no_track text,
					// so a stopped player shows either that text or nothing.
					if (statusText != null)
					{
						String noTrackStr = getString(R.string.no_track);
						if (!statusText.equals(noTrackStr))
							setTrackTitle("");
					}
                    break;
				case Playing:
					// refreshPlaybackUi reads duration and position from the now-prepared player
					// and restarts the once-a-second progress loop.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Paused playback is shown by blinking the current time text until another
					// state resets it.
					startTimeBlink();
					break;
				default:
					break;
				}
				// Rows show each track's playing state, so the whole list is redrawn after any
				// state change.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			// POSITION_CHANGED
			else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, which
					// refreshPlaybackUi sets from getDuration in milliseconds.
					int seekValue = intent.getIntExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekValue);
					setCurrentTimeText(TimeFormatter.format(seekValue));
				}
			}
			// NOW_PLAYING_TEXT_CHANGED
			else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string instead of a blank title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					// Once something other than "no track" was shown, a stopped player shows nothing
					if (statusText != null)
					{
						String noTrackStr = getString(R.string.no_track);
						if (!statusText.equals(noTrackStr))
							nowPlayingText = "";
					}
				}

				// setTrackTitle also records the text in statusText, which the checks above
				// compare against.
				setTrackTitle(nowPlayingText);
			}
			// TRACK_CHANGED
			else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			// ERROR
			else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.ERROR_MESSAGE");
				// A missing message leaves the current title unchanged.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Broadcast receiver for set ringtone service events
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Broadcast receiver for playlist manager events
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// PLAYLIST_LOADED
			if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated against the old playlist, before it is replaced below: true when the
				// service has no playlist or holds the one this screen was showing, so the service
				// should take over the new one.
				boolean spawnAutoplayService = audioService != null ?
						audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;
				// Modes are read before the swap so their fallbacks in getRepeatMode and
				// getShuffleMode still see the old playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over its result through a static current-playlist slot, not
				// through the intent; null leaves everything as it was.
				Playlist playlist = Audio45698_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio45698.this.playlist = playlist;
					// Set the repeat and shuffle modes
		        	Audio45698.this.playlist.repeatMode = repeatMode;
		        	Audio45698.this.playlist.shuffleMode = shuffleMode;

		        	// syncServicePlaylist carries the service's current track over to the new
		        	// playlist before the adapter is refreshed with it.
		        	syncServicePlaylist(Audio45698.this.playlist);
	        		refreshPlaylistAdapter();

			        // Update the shuffle and repeat mode indicators
			        updateModeIndicators();

			        // Save the playlist for next run
					savePlaylist();

					if (spawnAutoplayService)
            		{
    					// audioService is non-null here because spawnAutoplayService is false
    					// whenever the service was null.
    					audioService.setPlaylist(Audio45698.this.playlist);
    					audioService.retryCount = 0;
            		}

                	// Update the seek bar
                	refreshPlaybackUi();

        			// Same paused-state check as on service connection, so a loaded playlist that
        			// the paused service is playing blinks its time.
        			if (audioService != null && isPlayingCurrentPlaylist()
        					&& audioService.getState() == AudioService.PlayerState.Paused)
        				startTimeBlink();
				}
			}
			// PLAYLIST_NOT_LOADED
			else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports that no playlist was loaded, the activity falls back to
				// expanding one, which also starts the refresh spinner.
				expandPlaylist();
			}
			// PLAYLIST_EXPANDED
			else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same flow as PLAYLIST_LOADED, except that the manager already saves the playlist
				// (expandPlaylist asks for that), the playback UI is not refreshed, and the
				// spinner stops even when no playlist came back.
				boolean refreshAutoplayService = audioService != null ?
						audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio45698_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio45698.this.playlist = playlist;
					// Set the repeat and shuffle modes
		        	Audio45698.this.playlist.repeatMode = repeatMode;
		        	Audio45698.this.playlist.shuffleMode = shuffleMode;

		        	syncServicePlaylist(Audio45698.this.playlist);
	        		refreshPlaylistAdapter();

			        // Update the shuffle and repeat mode indicators
			        updateModeIndicators();

					if (refreshAutoplayService)
            		{
    					audioService.setPlaylist(Audio45698.this.playlist);
    					audioService.retryCount = 0;
            		}
				}

				stopRefreshProgress();
			}
			// PLAYLIST_SAVED
			else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			// ERROR
			else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING stops the spinner; PlaylistStatus.valueOf throws on a
				// status name that is not one of its constants.
				String statusStr = intent.getStringExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// The local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// The current status text
	String statusText;

	// The blink timer is used to blink the current time text
	private boolean titleBlinkState = false;
	/**
	 * Each tick flips currentTimeView between visible and invisible; startTimeBlink posts the
	 * first tick and resetTitleBlink stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable()
			{
				@Override
				public final void run()
		        {
					if (currentTimeView == null)
						return;
					currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
					titleBlinkState = !titleBlinkState;
		        }
			});

	// Lets us run things on the UI thread
	private final Handler handler = new Handler();

	// Rotation
	private int displayRotation = -1;

	// Views
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Updates the seek bar every second while a track is playing
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reposts itself through the seek bar every 1000 ms only while the service reports
			// playing, so the loop ends on pause or stop and refreshPlaybackUi starts it again.
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int pos = audioService.getPosition();
				// -1 means the player has no position: the seek bar receives -1, which ProgressBar
				// clamps to its minimum, and the time reads 0:00.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000L);
			}
		}
	};

	// Track info
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending, and onSaveInstanceState
	 * parcels it so a recreated activity knows a fetch was under way.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose lookup gave empty metadata; isNewHtml compares against it
	 * so that stream's lookup is not repeated.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when the track info dialog is shown and cleared by its OK button or by cancelling it;
	 * saved in the instance state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;

	// The inflated view for the track info dialog
	private View trackInfoView;

	/**
	 * Builds share text as title (artist, album, year), leaving out missing parts, then appends
	 * the URI when the item has a link. Title T with artist A and year Y gives "T (A, Y)"; T with
	 * album B and year Y gives "T (B, Y)"; T alone gives "T". Without a title only the URI is
	 * used, or "" for a null item, and the result is always passed through the listening_to
	 * string.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String itemDescription = "";

		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
		{
			String title = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;

			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;

			// The opening parenthesis is added only when at least one detail exists, matching the
			// closing check below.
			itemDescription = haveArtist || haveAlbum || haveYear ? title + " (" : title;
			if (haveArtist)
			{
				itemDescription += artist;
				if (haveAlbum)
					itemDescription += ", " + album;
				if (haveYear)
					itemDescription += ", " + year;
			}
			else if (haveAlbum)
			{
				itemDescription += album;
				if (haveYear)
					itemDescription += ", " + year;
			}
			else if (haveYear)
				itemDescription += year;
			if (haveArtist || haveAlbum || haveYear)
				itemDescription += ")";

			if (audioItem.hasLink())
			{
				if (itemDescription.length() > 0)
					itemDescription += " ";
				itemDescription += audioItem.uri;
			}
		}
		else
		{
			// Reached for a null item as well as for an item without a title.
			String uri = audioItem != null ? audioItem.uri : null;
			if (uri != null && uri.length() > 0)
				itemDescription = audioItem.uri;
		}

		itemDescription = getString(R.string.listening_to, itemDescription);

		return itemDescription;
	}

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;

		switch (soundType)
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

        return getString(resId);
    }

	private void applyToolbarColors(int swatchColor)
	{
		// -1 means no text color was supplied: the active color then becomes the contrast color of
		// the toolbar theme's primary color, and without a toolbar theme it keeps its current
		// value.
		if (swatchColor == -1)
		{
			// Without a swatch color, derive one from the toolbar theme
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
				swatchColor = ThemeUtils.getContrastColor(primaryColor);
				activeColor = swatchColor;
			}
		}
		else
			activeColor = swatchColor;

		// inactiveColor equals activeColor unless a toolbar theme exists, in which case
		// ThemeUtils.getMutedColor derives it from the primary and active colors.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
			inactiveColor = ThemeUtils.getMutedColor(primaryColor, activeColor);
		}

		ImageView imageView;
		TextView textView;

		// Play, pause, previous, next, the title and both time texts take the active color; the
		// shuffle and repeat indicators start with the inactive color and are retinted by mode in
		// updateShuffleIndicator and updateRepeatIndicator.
		imageView = findViewById(R.id.play);
		if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
		if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = findViewById(R.id.prev);
		if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.next);
		if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	private boolean canWriteSettings()
	{
        // Below Android 6.0 writing system settings needs no runtime grant, so the check passes;
        // from 6.0 on it depends on Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
    		if (!Settings.System.canWrite(this))
    			return false;
        }

        return true;
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four parallel resource
	 * arrays. A playlist built from path, source, modes and id is placed in the manager's static
	 * slot first, and the result comes back as PLAYLIST_EXPANDED or ERROR on
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio45698_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.path = "Audio45698/playlist_19";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.id = getClass().getName();
		Audio45698_PlaylistManager.setCurrentPlaylist(pb.build());

		intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio45698_track_files);
		intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio45698_track_titles);
		intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio45698_track_descriptions);
		intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio45698_track_types);
		intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME",
				"Audio45698_playlist.json");

		// Have the manager save the playlist
		intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// startRefreshProgress shows the spinner at once, or defers it until the options menu
		// exists.
		startService(intent);

		startRefreshProgress();
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins; the fallbacks to the playlist, the service and OFF apply
		// only when loadSavedRepeatMode returns null, which happens only when getPrefs gives null.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: stored preference first, then playlist, service and
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		// A missing key reads as OFF, so a first run starts with repeat off; a stored name that is
		// not a RepeatMode constant makes valueOf throw.
		SharedPreferences appPrefs = getPrefs();
		return appPrefs != null ?
				Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		// A missing key reads as SEQUENTIAL; the preference key is PLAYLIST_MODE, which
		// setShuffleMode writes.
		SharedPreferences appPrefs = getPrefs();
		return appPrefs != null ?
				Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private SharedPreferences getPrefs()
	{
		// A fixed file name, unlike getPreferences used for the list position, which Activity keys
		// by this activity's class.
		return getSharedPreferences("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean hasTelephony()
	{
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
    	// device without a phone radio, hides the ringtone entry and blocks setting a ringtone.
    	return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private boolean isNewHtml(String html)
	{
		// True for a non-null value that differs from lastBadHtml; null is never new.
		if (html != null && !html.equals(lastBadHtml))
		{
			return true;
		}
		return false;
	}

	private boolean isCachedFileOnDisk(String fileName)
	{
		// The name is resolved against the cache service's current directory; with no service or
		// an empty name the result is false, so CacheSyncTask treats such items as not on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCurrentDirectory(), fileName).exists();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True whenever the service's playlist matches this one, whatever the player state, so
		// paused and stopped players also count.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	private void loadPlaylist(long maxPlaylistAge)
	{
		// Asks the manager to read the saved JSON playlist, passing maxPlaylistAge as
		// MAX_AGE_MILLISECS; DateUtils.DAY_IN_MILLIS is 86,400,000. The reply arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.action.LOAD",
				null, this, Audio45698_PlaylistManager.class);
		intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME",
				"Audio45698_playlist.json");
		intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAge);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * selected when the playlists differ.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// The activity's current playlist field, not newPlaylist, is compared with the service's
		// field by field. If they differ and the service's playlist matches newPlaylist, the
		// service's current item is searched in newPlaylist, first by equals and then by
		// case-insensitive URI, and selected. newPlaylist then takes the service's player state
		// and becomes the service's playlist, unless the early return below ends the call.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				Playlist current = playlist;
				boolean same = true;
				// The same instance counts as unchanged; a null current fails instanceof and
				// counts as different.
				if (current != servicePlaylist)
				{
					if (current instanceof Playlist)
					{
						if (!ObjectUtils.equal(servicePlaylist.name, current.name)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.source, current.source)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.created, current.created)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.updated, current.updated)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
							same = false;
					}
					else
						same = false;
				}
				if (!same)
				{
					// A service playlist that does not match the new one is left untouched, with
					// no hand-over.
					if (!servicePlaylist.matches(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					findIndex:
					{
						// The service's own index is kept when its item is the same as the
						// service's current item; at -1, or when they differ, the searches below
						// run.
						if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null)
							{
								// Look for the same item first
								findItem:
								{
									if (newPlaylist.items != null && currentItem != null)
									{
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++)
										{
											if (currentItem.equals(newPlaylist.items.get(index)))
												break findItem;
										}
									}
									index = -1;
								}
								// Then for an item with the same URI
								if (index == -1)
								{
									String uri = currentItem.uri;
									if (newPlaylist.items != null && uri != null)
									{
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++)
										{
											if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri))
												break findIndex;
										}
										index = -1;
									}
									else
										index = -1;
								}
							}
							else
								index = -1;
						}
					}
					// An index outside newPlaylist, including -1, leaves newPlaylist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialize the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Inflates the control strip, wires its buttons, prepares the list, restores saved UI
		// state, then either starts a load or expand through the manager or builds the playlist
		// directly from resources.
		setToolbarTitle(R.string.Audio45698_activity_title);

		// Inflate the music controls
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root already has instead of assigning
			// a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Play button
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		// Pause button
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Previous button
		ImageButton button = findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		// Next button
		button = findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		// Shuffle button
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		// Repeat button
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Used without a null check, so the layout set by setContentView must contain
		// R.id.recycler.
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentTheme == -1)
			accentTheme = AppInfo.getThemeId(this);

		// Whether track info is being shown or fetched
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// Keys must match those written in onSaveInstanceState; a pending fetch counts as
			// track info in progress as well.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled item means a fetch was running when the old instance was saved.
			if (gettingTrackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Current playback activity text
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service connects.
			if (statusText != null)
				setTrackTitle(statusText);

			// Pieces of the refresh progress
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		// Did we get an auto-play request?
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the launch intent asks for no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager is not already busy, either a saved expanded playlist is loaded or one
		// is built here from resources; when it is busy, the result will come by broadcast, so
		// only the flags and the spinner are set up.
		if (!Audio45698_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this);

			if (playlistIsExpandable)
			{
				// Expandable playlists get a refresh menu item that runs expandPlaylist.
				needRefreshAction = true;
				// A saved playlist up to a day old is accepted. With track info showing or pending,
				// the maximum age passed is 0.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			// Pre-defined playlist
			{
				// Items come from four parallel string arrays read by the same index. A missing
				// array or a length mismatch leaves items null, yet the build still finishes with
				// a timestamp. Example: files "a","b" with titles "A","B" give two items, item 0
				// having URI "a" and title "A".
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.path = "Audio45698/playlist_19";
				pb.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio45698_track_files);
				String[] titles = resources.getStringArray(R.array.Audio45698_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio45698_track_descriptions);
				String[] trackTypes = resources.getStringArray(R.array.Audio45698_track_types);
				pb.items = null;
				pb.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;
				buildItems:
				{
					if (files != null && titles != null && descriptions != null && trackTypes != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == trackTypes.length)
					{
						pb.items = new ArrayList<>(files.length);
						int length = files.length;
						for (int index = 0; index < length; index++)
						{
							if (pb.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED)
								break buildItems;
							String file = files[index];
							// Each entry of the track types array must name an AudioItem.Type
							// constant or valueOf throws.
							AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[index]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = file;
							itemBuilder.title = titles[index];
							itemBuilder.description = descriptions[index];
							itemBuilder.type = type;
							AudioItem audioItem = itemBuilder.build();
							pb.items.add(audioItem);
						}
					}
					pb.timestamp = System.currentTimeMillis();
					pb.buildState = Playlist.PlaylistBuilder.BuildState.FINISHED;
				}
				pb.source = Playlist.PlaylistSource.AUTOMATIC;
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = getRepeatMode();
				pb.id = getClass().getName();
				playlist = pb.build();
				// Installs the adapter, restores the list position and handles any auto-play that
				// can already start.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// A fresh start while the manager is busy reads the expandable flag now; a restore
			// keeps the values saved with the instance.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistIsExpandable;
			}

			// Only an expand in progress shows the spinner, not a load.
			if (Audio45698_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
			displayRotation = display.getRotation();

		// Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch text
		// color.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position.
		case DIALOG_TRACK_INFO:
			// inflate the track info view
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					// OK and cancel both clear the flag, so the saved state no longer reports the
					// dialog as showing.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface innerDialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
			break;

		case DIALOG_FETCHING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface innerDialog)
						{
							// Cancelling the progress dialog stops the running task and clears the
							// pending item, so onSaveInstanceState no longer records a fetch;
							// nothing happens when no task is set.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(DIALOG_FETCHING_TRACK_INFO);
							}
						}
					});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing belongs in the action bar the share item is forced to always show with its
        // own icon; otherwise it is removed.
        if (shareInActionBar)
        {
            MenuItem shareActionMenuItem = menu.findItem(R.id.share);
            if (shareActionMenuItem != null)
            {
            	shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			shareActionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        	menu.removeItem(R.id.share);

		// The menu item must exist before startRefreshProgress can attach the spinner, so a
		// deferred spinner request is honoured here.
		if (needRefreshAction)
		{
	        refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// The ad view is loaded again into the same layout used in onCreate.
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
	}

	@Override
	public void onDestroy()
	{
		// A fetch still running would call back into a destroyed activity, so it is cancelled and
		// the pending item dropped.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		// The binding itself was released in onStop; only the reference is cleared here.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings screen: the grant is read from
		// canWriteSettings, not from resultCode, and a stored request continues with the storage
		// permission check.
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();

		// Play always hands the activity's playlist to the service first, then asks it to play the
		// playlist's current index, or index 0 with no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Set the service's playlist
				audioService.setPlaylist(playlist);
	    		audioService.retryCount = 0;

				// Play the track at the current index
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio45698");
			}
		}
		// Pause
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		// Stop
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		// Previous track
		else if (id == R.id.prev)
		{
			// When the service is on this playlist the service moves tracks; otherwise only the
			// local selection moves and the list redraws, without starting playback.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					// Move to the previous track
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		// Next track
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					// Move to the next track
					playlist.next(Playlist.ChangeReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		// Shuffle
		else if (id == R.id.indicator_shuffle)
		{
			String toastString;
			Playlist.ShuffleMode shuffleMode;
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastString = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastString = getString(R.string.audio_shuffle_is_off);
			}

			// Set the shuffle mode
			setShuffleMode(shuffleMode, toastString);
		}
		// Repeat
		else if (id == R.id.indicator_repeat)
		{
			// Set the repeat mode and notify the user
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repeatMode)
			{
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode,  getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode,  getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		Intent intent;

		// The item id is the playlist position set in onCreateContextMenu and the group id is the
		// action; -1 and unknown groups go to the superclass.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();
		switch (group)
		{
		case MENU_GET_RINGTONE:
			// If the app may write system settings it goes straight to the storage permission
			// check; otherwise the user is asked first and the request resumes from
			// onActivityResult.
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(RINGTONE_REQUEST_CODE, index);
				else
					requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
			}
			break;

		case MENU_GET_NOTIFICATION:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(NOTIFICATION_REQUEST_CODE, index);
				else
					requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
			}
			break;

		case MENU_GET_ALARM:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(ALARM_REQUEST_CODE, index);
				else
					requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
			}
			break;

		case MENU_CMD_SHARE_AUDIO:
			if (shareMenuEnabled)
			{
            	intent = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String describeStr = describeItem(audioItem);
						// An empty description falls back to the listening_to text with the app
						// name.
						if (describeStr.length() == 0)
							describeStr = getString(R.string.listening_to, AppInfo.getAppName(this, accentTheme));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, describeStr);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
			}
			break;

		// Show track info
		case MENU_TRACK_INFO:
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					// showDialog leads to onPrepareDialog, which reads gettingTrackInfoItem and
					// starts the matching loader.
					gettingTrackInfoItem = audioItem;
					showDialog(DIALOG_FETCHING_TRACK_INFO);
				}
			}
			break;

		// Download to the cache, then play
		case MENU_PLAY_LATER:
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				// Downloads the track into the cache with a play request attached. The play
				// PendingIntent carries the index, playlist id, manager prefix, title and a
				// PendingIntent that reloads the saved playlist, and is handed to the cache
				// service as the download's autoplay intent. Live streams and non-downloadable
				// items are skipped.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
				{
					// Each PendingIntent gets its own request code from RequestCodes.next(), so an
					// earlier pending request with an equal intent is not reused with its old
					// extras.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.PLAYLIST_ID",
								currentPlaylist.id);
					playIntent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.PLAYLIST_MANAGER_PREFIX",
							Audio45698_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.TITLE", title);
					Intent loadIntent = Audio45698_PlaylistManager.createLoadIntent(this, "Audio45698_playlist.json");
					playIntent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playIntentPending != null)
					{
						// A bound cache service is called directly; otherwise the same request
						// goes to it as a DOWNLOAD intent.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, true, playIntentPending);
						}
						else
						{
							// Download the item to the cache
							intent = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.AUTOPLAY", true);
							intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.AUTOPLAY_INTENT",
									playIntentPending);
							startService(intent);
						}

						getEventKey();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio45698");
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;

		// Download to cache
		case CONTEXT_MENU_DOWNLOAD:
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
				{
					// Same split as above: an intent when the cache service is not bound, a direct
					// call when it is.
					if (audioCacheService == null)
					{
						intent = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
						audioCacheService.downloadAudio(audioItem.uri);
				}
			}
			break;

		// Cancel pending or active download
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					AudioCacheService service = audioCacheService;
					String uri = audioItem.uri;
			        // Only queued or downloading items are cancelled, through a FileDownloader
			        // intent carrying the URI, a timestamp and the current cache file name.
			        if (service.currentCache != null && uri != null && uri.length() > 0)
			        {
			        	CacheItem.CacheState currentCacheState = service.currentCache.getItem(uri).state;
			    		if (currentCacheState == CacheItem.CacheState.QUEUED ||
			    				currentCacheState == CacheItem.CacheState.DOWNLOADING)
	    				{
			    			Intent cancelIntent = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.action.CANCEL",
			    					null, service.getApplicationContext(), FileDownloader.class);
			    			cancelIntent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.FROM_URI", uri);
			    			cancelIntent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.TIMESTAMP",
			    					System.currentTimeMillis());
			    			cancelIntent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.AUDIO_CACHE_FILENAME",
			    					service.currentFileName);
			    			service.startService(cancelIntent);
	    				}
			        }
				}
			}
			break;

		// Play
		case MENU_PLAY:
		case MENU_PLAY_DOWNLOADED:
			playTrackAt(index);

			getEventKey();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio45698");
			break;

		// Pause the current track
		case MENU_PAUSE:
			// Pause and stop act only on the track that the service is currently on in this same
			// playlist.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Stop the current track
		case MENU_STOP:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Reset the playback position
		case MENU_RESET_POSITION:
			// The live player is seeked only for the service's current track in this playlist; for
			// any other track just the saved position in the cache is reset. Without a cache
			// service and a non-current track nothing changes and the list is not redrawn.
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.savePosition(playlist.getItemUri(index), 0);
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.savePosition(playlist.getItemUri(index), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Delete from the cache
		case CONTEXT_MENU_DELETE:
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					if (audioCacheService == null)
					{
						intent = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else
						audioCacheService.deleteCache(audioItem.uri);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Handled groups report true even when their checks meant that nothing was done.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// Always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first so restoreListPosition can put it back after the
			// rebuilt playlist is installed.
			saveListPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio45698");
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
				handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
				handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
				handled = false;
			break;

		case R.id.share:
		{
			String shareText = "";
			// A prepared service supplies the now-playing text plus any link URI; otherwise the
			// playlist's current item is described, and an empty result falls back to the app
			// name.
			if (audioService != null && audioService.isPrepared())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, nowPlaying);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasLink())
				{
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				shareText = describeItem(playlist.getCurrentItem());

			String text = shareText.length() == 0 ?
					getString(R.string.listening_to, AppInfo.getAppName(this, accentTheme)) : shareText;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			// These two set handled to false after changing the mode, so the superclass also
			// receives them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position is written each time the screen leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Runs every time the dialog is shown, filling it from the trackInfo fields rather
			// than from the item, which is why those fields are kept in the saved instance state.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				View artistHeading, artistLine, albumHeading, albumLine, yearHeading, yearLine,
						shoutcastHeading, shoutcastLine;
				TextView artistText, albumText, yearText, shoutcastText;

				textView = trackInfoView.findViewById(R.id.title_text);
				// An empty or missing title shows the track_has_no_title text.
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				// Each section's heading and the line above it are shown or hidden together with
				// its text.
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out and
						// the saved offset can be reached.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			return;

		case DIALOG_FETCHING_TRACK_INFO:
		{
			// Preparing this dialog starts the fetch: live streams use TrackInfoLoader for stream
			// metadata, asset tracks use RemoteInfoLoader on the opened asset file, and other
			// tracks use FileInfoLoader on the URI. Every path removes this dialog, on success
			// through a listener and on failure through a posted runnable.
			final AudioItem audioItem = gettingTrackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLive())
				{
					// A stream whose URI equals lastBadHtml skips the lookup and shows the item's
					// own info with empty metadata.
					if (isNewHtml(audioItem.uri))
					{
						gettingTrackInfoItem = audioItem;
						// Load the stream's metadata
						TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
								showTrackInfo(audioItem, metadata);
							}
						};
						TrackInfoLoader loader = new TrackInfoLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}

				gettingTrackInfoItem = audioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfoLoaded(String title, String artist, String album, String year)
					{
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_FETCHING_TRACK_INFO);
						// A title found by the loader wins and an empty one falls back to the
						// playlist title; the description always comes from the item and the
						// shoutcast section is blanked.
						trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (audioItem.isAsset())
				{
					// Read the track info from the asset file
					RemoteInfoLoader task = new RemoteInfoLoader(listener);
					trackInfoTask = task;
					try
					{
						String uri = audioItem.uri;
						// A screen restored while the manager still loads or expands has no playlist yet.
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; an empty or
						// missing folder uses the URI alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e1)
					{
						// An asset that cannot be opened ends the fetch: state is cleared at once,
						// and the dialog removal and toast are posted to the handler.
						e1.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_FETCHING_TRACK_INFO);
											Toast.makeText(Audio45698.this, R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG).show();
										}
									});
						}
						return;
					}
				}
				FileInfoLoader task = new FileInfoLoader(listener);
				trackInfoTask = task;
				task.execute(new String[] { audioItem.uri });
				return;
			}
			// Reached when no item was pending, for instance when the dialog is prepared again
			// after the fetch already finished.
			if (handler != null)
			{
				handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_FETCHING_TRACK_INFO);
								Toast.makeText(Audio45698.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						});
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem pmi = menu.findItem(R.id.shuffle_mode);
        if (pmi != null)
        {
            SubMenu sm = pmi.getSubMenu();
            if (sm != null)
            {
                // Checks the radio item that matches the current shuffle mode.
                MenuItem checkedMI = sm.findItem(getShuffleMode() ==
                		Playlist.ShuffleMode.SEQUENTIAL ?
                				R.id.shuffle_mode_off :
                					R.id.shuffle_mode_on);
                if (checkedMI != null)
                	checkedMI.setChecked(true);
            }
        }

        pmi = menu.findItem(R.id.repeat_mode);
        if (pmi != null)
        {
            SubMenu sm = pmi.getSubMenu();
            if (sm != null)
            {
            	int menuId;
            	Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				// OFF and any unlisted mode check the off item.
				case OFF:
	        	default:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				}
                MenuItem checkedMI = sm.findItem(menuId);
                if (checkedMI != null)
                	checkedMI.setChecked(true);
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE_REQUEST_CODE:
			// pendingTrackIndex supplies the track; a denied or empty grant sets nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case NOTIFICATION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case ALARM_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Both pending fields are cleared for every request code, including codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back to an expandable playlist refreshes ads and checks the manager: EXPANDED
		// triggers a fresh expand, SAVED reloads the file up to a day old, and other statuses do
		// nothing.
		if (playlistIsExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus expandStatus = Audio45698_PlaylistManager.getStatus(this);
			if (expandStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (expandStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is recreated for a configuration change; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Keys must match those read in onCreate; the scroll offset is captured from the live
		// dialog view when the dialog is showing.
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		// Are we showing track info?
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		// Pieces of the refresh progress
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		// Current playback activity text
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start so a change made in the preferences takes effect when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action intent with BIND_AUTO_CREATE, which creates the service if
		// it is not running; onServiceConnected completes the setup.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start that finds it unbound, and each connection
		// runs a new cache sync.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.broadcast.STATE_CHANGED");
			filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.broadcast.POSITION_CHANGED");
			filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.broadcast.TRACK_CHANGED");
			filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Before the service connects this shows the no-track state; onServiceConnected refreshes
		// it again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding, which
		// would write the file itself.
		if (playlistIsExpandable && !Audio45698_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelling stops the sync loop between items, and onPostExecute skips the list redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are looked up again on next use, by setTrackTitle and refreshPlaybackUi.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int backgroundTextColor)
	{
		// -1 means no swatch color; the control strip then keeps its background and only the text
		// color is applied.
		if (backgroundColor != -1)
		{
			accentColor = backgroundColor;

			// Apply the toolbar swatch color to our music controls background
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(accentColor);
		}

		applyToolbarColors(backgroundTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void refreshPlaylistAdapter()
	{
		if (playlistView == null)
			return;

		// The first call creates the adapter with this activity as its item and context menu
		// listener; later calls only swap in the new playlist.
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Position the playlist
		restoreListPosition();

		// Start any requested auto-play now that the playlist is in place
		if (playlist != null && audioService != null)
		{
			// An explicit track plays only if the service is stopped, or paused on another
			// playlist (&& binds tighter than ||), so a track already playing or paused here is
			// not restarted; the index is cleared either way.
			if (autoPlayTrack >= 0)
			{
				boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Nothing to auto-play; pendingAutoPlay is already false, so skipping the reset
				// below changes nothing.
				if (!pendingAutoPlay)
					return;
				boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
				// pendingAutoPlay plays track 0 under the same stopped-or-paused-elsewhere rule.
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent)
				{
		    		// Start playing the first track
					playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is always looked up again, since onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
            // When the service holds this playlist, seeking is enabled and max, position, total
            // time and title come from the prepared player; otherwise the whole strip is reset to
            // the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
    			seekBar.setEnabled(true);

		        if (audioService.isPrepared())
		        {
		            // Set the seek bar maximum (in milliseconds)
		            seekBar.setMax(audioService.getDuration());

		            // Set the now playing text if we're not active
		    		if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
		    			setTrackTitle(audioService.getNowPlayingText());

		            // Update seek bar position (in milliseconds)
		        	int pos = audioService.getPosition();
		        	String posText;
		            if (pos != -1)
		            {
		                seekBar.setProgress(pos);
		                posText = TimeFormatter.format(pos);
		            }
		            else
		            {
		                seekBar.setProgress(0);
		                posText = "0:00";
		            }
		            setCurrentTimeText(posText);

		            // Update total time (in milliseconds)
		        	int duration = audioService.getDuration();
		            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

		            if (audioService.isPlaying())
		                seekBar.postDelayed(progressRunnable, 1000L);
		        }
		        else
		            seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
				        {
							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								// Dragging seeks only while this playlist is the service's;
								// otherwise only the time text follows the thumb.
								if (fromUser && audioService != null)
								{
									if (isPlayingCurrentPlaylist())
										audioService.seekTo(progress);
									setCurrentTimeText(TimeFormatter.format(progress));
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

	            // isPlaying decides which of play and pause is visible.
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
    	        resetTitleBlink();

    			RecyclerView.Adapter adapter = playlistView.getAdapter();
    			if (adapter != null)
    				adapter.notifyDataSetChanged();
            }
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startRefreshProgress()
	{
		boolean pending;
		// With the refresh menu item present the spinner appears at once; otherwise
		// refreshProgressActive records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			pending = false;
		}
		else
			pending = true;
		refreshProgressActive = pending;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshProgressActive = false;
	}

	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Defaults to row 0 when no position was saved.
			int scrollPos = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollPos);
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// The request is stored first; OK opens the system write-settings screen for this package,
		// onActivityResult resumes from there, and Cancel or dismissal clears the request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
				        	Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        	writeSettingsIntent.setData(Uri.parse("package:com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS"));
				        	startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
		{
		   @Override
		   public final void onCancel(DialogInterface dialog)
		    {
		    	pendingRequestCode = -1;
		    	pendingTrackIndex = -1;
		    }
		});
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible and is saved as 0; the playlist's player state and
			// current index are saved with it, and commit writes synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// Save the playlist state as well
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

	private void savePlaylist()
	{
		Intent intent = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.action.SAVE",
				null, this, Audio45698_PlaylistManager.class);
		intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME",
				"Audio45698_playlist.json");
		// The manager receives the playlist through its static slot, not through the intent.
		Audio45698_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void setAsSound(int trackIndex, int soundType)
	{
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and telephony when a ringtone is asked for; each failure shows a toast and
		// stops.
		if (isExternalStorageMounted())
        {
			if (playlist != null)
			{
				AudioItem audioItem;

				audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Invoke the service to set the sound to this track
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
        {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
    				Toast.LENGTH_LONG).show();
        }
	}

	private void setCurrentTimeText(String timeStr)
	{
		// The view is looked up lazily and cached; a missing view makes the call do nothing.
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeStr);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Set the current service repeat mode
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the repeat mode indicator
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode so it can be restored in another session
		SharedPreferences appPrefs = getPrefs();
		if (appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Present the mode switch toast
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Set the activity playlist mode
		if (playlist != null)
		{
			// Turning shuffle on reshuffles the local order; turning it off leaves shuffleOrder as
			// it is.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The activity's order is copied when its size equals the service's item count or the
			// service has no items, so both show the same order; otherwise the service shuffles
			// itself. An order of 5 entries is copied to a 5-item playlist but a 6-item playlist
			// reshuffles.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Reuse the activity's shuffle order when it fits the service's playlist
				boolean copied = false;
				if (playlist != null && playlist.shuffleOrder != null)
				{
					if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
							playlist.shuffleOrder.size() == servicePlaylist.items.size())
					{
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						copied = true;
					}
				}
				if (!copied)
					servicePlaylist.shuffle();
			}
		}

		// Update the shuffle mode indicator
		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode so it can be restored in another session
		SharedPreferences appPrefs = getPrefs();
		if (appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Present the mode switch toast
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel and tells them apart by which.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void setSoundWithPermission(int reqCode, int trackIndex)
	{
		// Stored first because the rationale dialog's OK button and onRequestPermissionsResult
		// read these fields. Without the storage grant the user is asked, with a rationale dialog
		// when Android asks for one; with it the sound is set at once and the request cleared.
		pendingRequestCode = reqCode;
		pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        															PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            						Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio45698.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
				{
				   @Override
				   public final void onCancel(DialogInterface dialog)
				    {
				    	pendingRequestCode = -1;
				    	pendingTrackIndex = -1;
				    }
				});
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
            }
        }
        else
        {
	        switch (reqCode)
	        {
		    case RINGTONE_REQUEST_CODE:
		    	setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
		    	break;

			case NOTIFICATION_REQUEST_CODE:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_REQUEST_CODE:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
	        }

        	pendingRequestCode = -1;
        	pendingTrackIndex = -1;
        }
	}

	private void setTotalTimeText(String timeStr)
	{
		// Looked up lazily like the current time view.
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeStr);
	}

	private void setTrackTitle(String nowPlayingText)
	{
		// statusText changes even when the title view is missing, so later checks see the latest
		// text.
		statusText = nowPlayingText;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(nowPlayingText);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a quick run of mode changes replaces the text instead of
			// queueing several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startTimeBlink()
	{
		if (blinkTimer != null)
		{
			// The running flag stops a second first tick from being posted; the first tick comes
			// after one interval.
			if (!blinkTimer.running)
			{
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	private void resetTitleBlink()
	{
		// Stop the blink timer and show the current time text
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		// Both modes come from the getters, so the preferences decide what the indicators show.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// A new item has been selected in the playlist
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getEventKey();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio45698");
	}

	// The user long-pressed the item
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Item ids carry the position and group ids the action, as onContextItemSelected expects;
		// the ringtone entry appears only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Get ringtone
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(MENU_GET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			// Get notification sound
			if (notificationMenuEnabled)
				menu.add(MENU_GET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

			// Get alarm sound
			if (alarmMenuEnabled)
				menu.add(MENU_GET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

			// Share the selected item
			if (shareMenuEnabled)
				menu.add(MENU_CMD_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
		}
	}

	private void playTrackAt(int trackIndex)
	{
		Intent intent;

		// The local index is set first so the adapter and the service see the new selection; the
		// item is then read through the adapter, and with no item or no service nothing is sent.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			// Set the service's playlist
			audioService.setPlaylist(playlist);
    		audioService.retryCount = 0;
			audioService.setAutoResume(false);

			// Play the track at the given index
			intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Make the track title view be looked up again
			trackTitleView = null;

			// When unbound, the play intent is also used to bind, and onServiceConnected refreshes
			// the UI, so the call returns here.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		ImageButton button;

		// Playing counts only when the service holds this playlist; exactly one of play and pause
		// is visible.
		playing = playing && isPlayingCurrentPlaylist();
		button = playButton;
		if (button == null)
			playButton = button = findViewById(R.id.play);
		if (button != null)
		{
			if (playing)
				button.setVisibility(View.GONE);
			else
				button.setVisibility(View.VISIBLE);
		}
		button = pauseButton;
		if (button == null)
			pauseButton = button = findViewById(R.id.pause);
		if (button != null)
		{
			if (playing)
				button.setVisibility(View.VISIBLE);
			else
				button.setVisibility(View.GONE);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
        ImageView imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
            // and differ only by inactive versus active tint.
            switch (repeatMode)
            {
    		case OFF:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			break;

    		case ONE_TRACK:
    	        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    			break;

    		case ALL_TRACKS:
    	        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    			break;

    		default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
        }
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // SHUFFLE only retints, keeping whichever shuffle icon is already set.
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
	}

	// Fills in the track info fields from the item and its stream metadata
	private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata)
	{
		String shoutcastInfo;
		// metadata is compared with TrackMetadata.empty() by reference. With stream metadata the
		// title becomes the item title, a blank line and the stream title, e.g. "Radio", blank
		// line, "Song"; a non-zero status shows the online text, followed by listener counts and
		// bitrate.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String newline = System.getProperty("line.separator");

			trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
					audioItem.title + newline + newline + metadata.getStreamTitle() :
					audioItem.title;

			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.listenerLimit))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Stream info has no artist, album or year, so those sections are hidden by
		// onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		// Fetch state is cleared at once; the dialog work is posted to the handler, which belongs
		// to the main thread that constructed this activity.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(
					new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_FETCHING_TRACK_INFO);
							setTrackInfo(audioItem, metadata);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							// A status page that gave no metadata is remembered, so it is not fetched again.
							if (metadata == TrackMetadata.empty() && isNewHtml(audioItem.uri))
								lastBadHtml = audioItem.uri;
						}
					});
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio45698_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes the "material" key to the shared navigation helper.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Brings the cache states of the playlist items in line with the files on disk and the
	 * playback state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection before execute; doInBackground reads the activity's fields
		 * directly from its background thread.
		 */
		Audio45698 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				String storageState = Environment.getExternalStorageState();
				boolean storageReadable;
				// A read-only mount still counts as readable.
				if (!Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
					storageReadable = false;
				else
					storageReadable = true;
				boolean downloadAllowed = DownloadPolicy.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// With the service present, the current item is the service's only when it
					// plays this playlist; otherwise AudioItem.empty() stands in and matches no
					// item.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						boolean isCurrentItem;
						// URIs are normalized and compared ignoring case, so small spelling
						// differences still match the current item.
						if (currentItem != null && audioItem.uri != null && currentItem.uri != null)
							isCurrentItem = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
						else
							isCurrentItem = false;
						if (activity.audioCacheService.isCached(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A complete entry whose file is gone is marked incomplete; a
							// DOWNLOADED entry not yet marked complete becomes complete if its
							// file is on disk, or is reset to NONE.
							if (cacheItem.complete)
							{
								if (!(storageReadable && activity.isCachedFileOnDisk(cacheItem.fileName)))
								{
									activity.audioCacheService.setComplete(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageReadable && activity.isCachedFileOnDisk(cacheItem.fileName))
									activity.audioCacheService.setComplete(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads resume when DownloadPolicy allows; an item marked
							// playing or streaming that is not the service's current item is set
							// to STOPPED.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLive())
									activity.audioCacheService.downloadAudio(audioItem.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem))
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item gets the live state: STREAMING or PLAYING while
						// playing, PAUSED when paused; in any other state it is left unchanged.
						if (isCurrentPlaylist && isCurrentItem)
						{
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, newState);
							changed = true;
						}
					}
				}
				else
				{
					// Without the audio service only the disk checks run, with no playback states.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						if (activity.audioCacheService.isCached(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.complete)
							{
								if (storageReadable && activity.isCachedFileOnDisk(cacheItem.fileName))
									continue;
								activity.audioCacheService.setComplete(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (storageReadable && activity.isCachedFileOnDisk(cacheItem.fileName))
									activity.audioCacheService.setComplete(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean from doInBackground decides whether the list needs a redraw; a cancelled
			// task skips it.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
