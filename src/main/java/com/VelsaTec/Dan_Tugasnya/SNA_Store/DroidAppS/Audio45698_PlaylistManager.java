/*
 * A background service that loads, expands and saves playlists on request, and reports each
 * outcome both as a local broadcast and as a status kept in shared preferences. Each intent first
 * passes through onStartCommand on the main thread, where a cancel request takes effect at once by
 * flagging the service and marking the active loader or builder. Every other action is queued by
 * IntentService and handled one at a time on a single worker thread in onHandleIntent. Loading
 * reads a file and applies an age check. Expanding rebuilds the static current playlist with track
 * arrays taken from resources and can then save the result. The static current playlist is set
 * when a load or expand succeeds and is read by expand and save, so those two actions need an
 * earlier load or a call to setCurrentPlaylist.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio45698_PlaylistManager
        extends IntentService {

    /**
     * The prefix ends in a dot. Action and broadcast names append to it, and with the final dot
     * removed it also names the shared preferences file that holds the status.
     */
    public static String getPrefix() {
        return "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.Audio45698.PlaylistManager.";
    }

    public static final String ACTION_LOAD =
            getPrefix()
                    + "action.LOAD";
    public static final String ACTION_EXPAND =
            getPrefix()
                    + "action.EXPAND";
    public static final String ACTION_SAVE =
            getPrefix()
                    + "action.SAVE";
    public static final String ACTION_CANCEL =
            getPrefix()
                    + "action.CANCEL";

    /**
     * Broadcasts go out only through LocalBroadcastManager, so only receivers in the same process
     * that registered there receive them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix()
                    + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix()
                    + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix()
                    + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix()
                    + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            getPrefix()
                    + "broadcast.ERROR";


    /**
     * Extra keys use a shorter namespace than the action and broadcast names, so they must be
     * referenced through these constants rather than built from getPrefix.
     */
    public static final String EXTRA_FILENAME =
            "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS"
                    + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS"
                    + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS"
                    + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
            "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS"
                    + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS"
                    + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS"
                    + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS"
                    + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS"
                    + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus constant name, which a receiver can turn back into the enum with
     * valueOf.
     */
    public static final String EXTRA_STATUS =
            "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS"
                    + ".PlaylistManager.extra.STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Once set, it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The builder and loader in use are kept in fields so that onStartCommand and onDestroy,
     * running on the main thread, can cancel work in progress on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it outlives any one service instance and is shared with the static accessors
     * below.
     */
    private static Playlist currentPlaylist;
    /**
     * An in-memory copy of the last status, which is also persisted by setStatus. The broadcast
     * helpers read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    public Audio45698_PlaylistManager() {
        super("Audio45698_PlaylistManager");
    }

    /**
     * Targets this service explicitly with ACTION_LOAD and an age limit of 0.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio45698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
                filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read finished without being cancelled or failing, and the
     * file is within the age limit. Otherwise it returns null. A missing file sets NOT_FOUND, and
     * a failed read or other I/O errors set ERROR_LOADING.
     */
    private Playlist load(final String filename,
                                 final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Each load replaces the loader field, so a cancel from the main thread marks this read
        // and not an earlier one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when the read
                // began.
                final long now =
                        System.currentTimeMillis();
                loader.read(this,
                        filename);
                // On a cancelled read no status is set here. It stays LOADING until onHandleIntent
                // replaces it with CANCELLED_LOADING.
                if (!loader.isCancelled()
                        && loader.state
                        != Playlist.PlaylistLoader.LoadState.FAILED) {
                    // With maxAgeMillisecs of one day (86,400,000) and a timestamp two days old,
                    // loadAge is 172,800,000, which exceeds the limit, so the result is STALE and
                    // null. A timestamp in the future gives a negative age and is also STALE.
                    final long loadAge =
                            now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs > 0
                            && (loadAge < 0
                            || loadAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader,
                                this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is notified before returning. The load broadcast is
                        // sent afterwards by onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus from the same preferences file, so other components
     * can check progress without binding to the service. It returns UNKNOWN if no status was ever
     * saved.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(getPrefix().substring(0,
                        getPrefix().length() - 1),
                        Context.MODE_PRIVATE);
        if (preferences != null
                && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status =
                    PlaylistStatus.valueOf(preferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * This is true between the start of a load or expand and the terminal status that follows it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status =
                getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status =
                getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE read as their input.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // The save runs only when there is a playlist and a non-empty filename. Otherwise control
        // falls through to the error path at the end.
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a new loader for writing, and this also replaces the
            // loader field that a cancel would mark.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this,
                        filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the ERROR_SAVING path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or an IOException. The filename goes into the error
        // broadcast unless it is null, so an empty string is still included.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,
                null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the manager is ready before the first
        // broadcast.
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader's state is left as it is. Otherwise a pending or running load
        // is marked CANCELLED so the read can see it.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.state
                    == Playlist.PlaylistLoader.LoadState.PENDING
                    || loader.state
                    == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                loader.state =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // A builder still pending or building is cancelled whatever the current status.
        if (builder != null) {
            if (builder.buildState
                    == Playlist.PlaylistBuilder.BuildState.PENDING
                    || builder.buildState
                    == Playlist.PlaylistBuilder.BuildState.BUILDING) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action =
                    intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so getStatus reports the
                // load even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, the maximum age is a day. createLoadIntent always passes 0,
                // which accepts a playlist of any age.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                            null);
                } else {
                    playlist = load(filename,
                            maxAgeMillisecs);
                    // Cancellation is checked after load returns and takes precedence over its
                    // result, whether it came from the flag, the loader or a leftover builder.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (builder != null
                            && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,
                                null);
                    } else {
                        // A null playlist means STALE, NOT_FOUND or ERROR_LOADING, and that status
                        // travels in the not-loaded broadcast.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(
                                    filename,
                                    playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // The static playlist is read once, so this expansion works on one consistent
                // input even if the field changes during it.
                final Playlist inputPlaylist =
                        currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            null);
                } else {
                    playlistId =
                            inputPlaylist.id;
                    // Resource IDs default to 0 when absent, which is not a valid resource ID, so
                    // getStringArray below would throw for a missing extra.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID,
                                    0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                    0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only when the caller sets the flag and the filename is
                    // not the empty string.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistId);
                    } else {
                        if (inputPlaylist != null) {
                            playlistId =
                                    inputPlaylist.id;
                            final Resources resources =
                                    getResources();
                            if (resources != null) {
                                builder =
                                        new Playlist.PlaylistBuilder(inputPlaylist.id,
                                                inputPlaylist.name);
                                if (builder != null) {
                                    final String[] files =
                                            resources.getStringArray(filesResId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    builder.title = inputPlaylist.title;
                                    builder.description = inputPlaylist.description;
                                    builder.category = inputPlaylist.category;
                                    builder.imageUrl = inputPlaylist.imageUrl;
                                    // For a folder of "audio", the builder path becomes "audio/".
                                    builder.path = inputPlaylist.folder + "/";
                                    // The four resource arrays are passed to setTracks in the
                                    // order files, titles, descriptions, track types.
                                    playlist = builder.setTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled while building yields CANCELLED_EXPANDING, even if build
                    // returned a playlist.
                    if (builder != null
                            && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the input playlist, while the broadcast
                            // and the new current playlist use the expanded one.
                            AudioService.onPlaylistExpanded(inputPlaylist);
                            broadcastPlaylistExpanded(playlistId,
                                    playlist);
                            // The save uses the expanded playlist directly, and its SAVED or
                            // ERROR_SAVING status overwrites EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist,
                                        filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,
                                    playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds at this moment. savePlaylist
                // sets SAVING again only when its arguments are valid.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The in-memory and persisted copies are updated together so broadcasts and getStatus agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS",
                status);
    }

    private void saveStatus(final String key,
                            final PlaylistStatus value) {
        final SharedPreferences preferences =
                getSharedPreferences(getPrefix().substring(0,
                        getPrefix().length() - 1),
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor prefsEditor =
                    preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key,
                        value.name());
                // commit writes synchronously, so once setStatus returns, a getStatus call from
                // another component sees the new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(final String filename,
                                         final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast =
                    new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before sending, so a receiver calling getCurrentPlaylist
            // sees the new playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME,
                    filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent broadcast =
                new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here tells the receiver why nothing loaded, for example STALE or NOT_FOUND.
        broadcast.putExtra(EXTRA_STATUS,
                status.name());
        broadcast.putExtra(EXTRA_FILENAME,
                filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(final String playlistId,
                                           final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast =
                    new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // After a successful expansion, the expanded playlist replaces the input as the
            // current one.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast =
                new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,
                filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every failure and cancellation path goes through here. The receiver tells them apart by
     * EXTRA_STATUS, such as ERROR_LOADING or CANCELLED_EXPANDING.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent broadcast =
                new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,
                status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a
     * worker-thread operation is still running rather than waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Sets the flag that onHandleIntent checks, then marks the loader and builder
                // directly so work already running can notice.
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf with no start ID stops the service whatever intents are still pending.
                stopSelf();
            }
        }
        // The superclass call queues every intent, including a cancel, which onHandleIntent then
        // passes over.
        return super.onStartCommand(intent,
                flags,
                startId);
    }

}
