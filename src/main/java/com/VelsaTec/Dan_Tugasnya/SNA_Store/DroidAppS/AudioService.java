/*
 * Started service that owns one MediaPlayer at a time and drives it from action intents. PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS arrive in onStartCommand and go through play, resume, pause and
 * stop. Each change of state is mirrored into the playlist and sent as a local broadcast, and
 * errors are reported the same way. A PLAY for a playlist the service does not hold is parked in
 * the pending fields until the playlist manager hands that playlist over through the static
 * callbacks, which find the running service through instance.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets from the playlist's folder,
 * remote files and streams from their links. Takes its commands as action intents and reports
 * through local broadcasts; when a track ends it follows the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The running service, so the playlist manager can hand it a playlist it waits for. */
    private static AudioService instance;

    public int retryCount;
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; position, duration, seek, pause and
     * resume all require it.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    /**
     * The playlist a PLAY waits for, and the track to start in it; handOver checks against both.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer service that has already replaced instance keeps its place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder around this service is made for each bind.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a track index, the current one is used, or 0 when no playlist is held yet.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming a playlist other than the held one cannot start yet. The index is
            // kept, the sender's PendingIntent asks for the playlist to be loaded, and handOver
            // finishes the play.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: have it loaded, and play once it is handed over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(e.toString());
                    }
                }
            } else if (state == PlayerState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next or previous gives false, the player is left as it is.
            if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the system kills the process, the service is not recreated unless new start intents
        // are waiting.
        return START_NOT_STICKY;
    }

    /**
     * The playlist manager has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The playlist manager has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A play that waits for this playlist takes it and starts, once it holds the track.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        // The manager calls from its worker thread; the player is driven from the main thread.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only the awaited playlist is taken, and only when the parked index exists in it.
                // Clearing pendingPlaylistId keeps a later load of the same playlist from
                // restarting the play.
                if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)
                        && playlist.isValidIndex(service.pendingTrackIndex)) {
                    service.setPlaylist(playlist);
                    service.pendingPlaylistId = null;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Only one MediaPlayer lives at a time; the old one is released before the new track is
        // set up.
        releasePlayer();
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        // The title is shown, falling back to the URI when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        setState(PlayerState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                prepared = true;
                mediaPlayer.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onTrackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                failed(item, "error " + what + "/" + extra);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and move on to the next track.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // An asset lives under the playlist's folder: for example, folder "music" and URI
                // "a.mp3" open "music/a.mp3". Without a folder, the URI is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closing in finally also frees the descriptor when setDataSource throws.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation runs asynchronously; playback starts in onPrepared, and until then the
            // state stays Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(item, e.getMessage());
        }
    }

    private void failed(AudioItem item, String reason) {
        releasePlayer();
        setState(PlayerState.Stopped);
        // The message names the title, or the URI when there is no title, and adds the reason in
        // parentheses when there is one, as in "(error what/extra)" from the error listener.
        broadcastError(getString(R.string.unable_to_play, item.title != null ? item.title : item.uri)
                + (reason != null ? " (" + reason + ")" : ""));
    }

    private void onTrackEnded() {
        // Whether to move on is decided by the playlist's next with the TRACK_ENDED reason; false
        // stops playback and releases the player.
        if (playlist != null && playlist.next(Playlist.ChangeReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void resume() {
        if (player != null && prepared) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause() {
        // Pausing needs a prepared player that is actually playing, so a pause during preparation
        // is ignored.
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The state is copied into the playlist, so it can be read from there as well.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether playback resumes by itself after an interruption.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in milliseconds, or -1 while no track is prepared.
     */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 while no track is prepared.
     */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while the current track plays from a link rather than a bundled or cached file.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Decided from the state and from the item's type and URI through hasLink, so any
        // non-asset track with a URI counts while playing.
        return isPlaying() && item != null && item.hasLink();
    }

    public void seekTo(int millis) {
        if (player != null && prepared) {
            player.seekTo(millis);
            // The broadcast carries the requested position and is sent at once, not when the seek
            // completes.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getPlayAction() {
        // The action getters expose the intent actions this service answers in onStartCommand.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
