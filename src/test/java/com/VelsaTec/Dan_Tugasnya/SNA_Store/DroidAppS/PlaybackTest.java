/*
 * Drives real playback through the screen and AudioService: tapping rows and controls, seeking,
 * the context-menu actions, what happens when a track ends under each repeat and shuffle mode, a
 * track that cannot play, and a playlist the service must load before playing. Each UI action is
 * followed by host.runServices, so the service has handled the command before its state, playlist
 * index or position is read; the screen's text views are checked after that. playToTheEnd moves
 * the main looper past the length of the one-second bundled tracks, so end-of-track handling runs
 * without real waiting.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppHost host;
    private Audio45698 audio;
    private RecyclerView rows;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        audio = host.openAudioScreen();
        rows = (RecyclerView) audio.findViewById(R.id.recycler);
    }

    /**
     * Returns a TextView's current text as a String, so it can be compared with titles and times.
     */
    private String text(int id) {
        return ((TextView) audio.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a control and then lets the service handle what the click sent, so the state checks
     * that follow see the result.
     */
    private void tapAndDeliver(int id) throws Exception {
        audio.findViewById(id).performClick();
        host.runServices();
    }

    /** Lets the one-second track play to its end. */
    private void playToTheEnd() throws Exception {
        // 1100 ms is just past the one-second track, so the track-end handling has already run
        // when the looper stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.runServices();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsActThroughTheService() throws Exception {
        rows.getChildAt(1).performClick();
        host.runServices();
        // The title text is passed as the failure message, so if playback did not start, the error
        // text shown in its place appears in the report.
        assertEquals(text(R.id.track_title), AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals("Middle Tone", text(R.id.track_title));
        // The one-second track shows 0:01 as its total time once loaded.
        assertEquals("0:01", text(R.id.time_total));
        // Pause and play swap visibility: only one of them shows at a time.
        assertEquals(View.VISIBLE, audio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, audio.findViewById(R.id.play).getVisibility());

        tapAndDeliver(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.play).getVisibility());
        tapAndDeliver(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        // The listener is called as a user drag to 600 would call it, with fromUser true; both the
        // service position and the bar must then read 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        AppHost.idle();
        assertEquals(600, host.audioService.getPosition());
        assertEquals(600, seekBar.getProgress());

        // Next from index 1 reaches High Tone, and two Prev steps from there reach index 0, so no
        // wrap is involved.
        tapAndDeliver(R.id.next);
        assertEquals("High Tone", text(R.id.track_title));
        tapAndDeliver(R.id.prev);
        tapAndDeliver(R.id.prev);
        assertEquals("Low Tone", text(R.id.track_title));
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());

        // Stop is an options-menu item; afterwards the play button shows again.
        shadowOf(audio).clickMenuItem(R.id.stop);
        host.runServices();
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theContextMenusPauseResetAndStopActOnTheCurrentTrackOnly() throws Exception {
        rows.getChildAt(1).performClick();
        host.runServices();
        // Position 0 is not the current track, so this group's action leaves playback alone; on
        // position 1 the same group pauses.
        choose(16, 0);
        assertEquals("another row is left alone", AudioService.PlayerState.Playing, host.audioService.getState());
        choose(16, 1);
        assertEquals(AudioService.PlayerState.Paused, host.audioService.getState());
        // Setting both the player and the cached position to 700 shows that the next action zeroes
        // the player position and the cached entry for track2.wav.
        host.audioService.seekTo(700);
        host.cacheService.savePosition("track2.wav", 700);
        choose(18, 1);
        assertEquals(0, host.audioService.getPosition());
        assertEquals(0, host.cacheService.getCacheItem("track2.wav").position);
        // The remaining group stops the current track.
        choose(17, 1);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
    }

    /**
     * Builds a single context item with group as its group id and position as its item id, the way
     * the row menus carry the row position; the handler is tested on group and id alone, not on
     * menu creation.
     */
    private void choose(int group, int position) throws Exception {
        audio.onContextItemSelected(new com.android.internal.view.menu.ContextMenuBuilder(audio).add(group, position, 0, "action"));
        host.runServices();
    }

    @Test
    public void aTrackThatEndsFollowsTheRepeatMode() throws Exception {
        View repeat = audio.findViewById(R.id.indicator_repeat);
        // Row 2 is the last track, so with repeat off its end leaves the service stopped.
        rows.getChildAt(2).performClick();
        host.runServices();
        playToTheEnd();
        assertEquals("OFF stops after the last track", AudioService.PlayerState.Stopped, host.audioService.getState());

        // One click moves repeat to the current-song mode, so Middle Tone plays again and the
        // index stays 1.
        repeat.performClick();
        rows.getChildAt(1).performClick();
        host.runServices();
        playToTheEnd();
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals("ONE_TRACK replays", 1, host.audioService.getPlaylist().getCurrentIndex());

        // A second click reaches all songs: the end of the last row wraps to index 0, and the next
        // end moves on to 1, which the title also shows.
        repeat.performClick();
        rows.getChildAt(2).performClick();
        host.runServices();
        playToTheEnd();
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals("ALL_TRACKS wraps", 0, host.audioService.getPlaylist().getCurrentIndex());
        playToTheEnd();
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Middle Tone", text(R.id.track_title));
    }

    @Test
    public void shuffledTracksEndInTheShuffleOrder() throws Exception {
        // Shuffle on and repeat all, so a track that ends always has a next one.
        audio.findViewById(R.id.indicator_shuffle).performClick();
        audio.findViewById(R.id.indicator_repeat).performClick();
        audio.findViewById(R.id.indicator_repeat).performClick();
        rows.getChildAt(0).performClick();
        host.runServices();
        Playlist playing = host.audioService.getPlaylist();
        int first = playing.getCurrentIndex();
        playToTheEnd();
        // The next index is the shuffleOrder entry after the current one, wrapping modulo three;
        // for an order of 2, 0, 1 and a first track of 0, at is 1 and the next index must be 1.
        int at = playing.shuffleOrder.indexOf(first);
        assertEquals(playing.shuffleOrder.get((at + 1) % 3).intValue(), playing.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotPlayReportsAnError() throws Exception {
        ((PlaylistAdapter) rows.getAdapter()).getItem(0).uri = "missing.wav";
        rows.getChildAt(0).performClick();
        host.runServices();
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
        assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Low Tone"));
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndPlaysOnceHandedOver() throws Exception {
        // Builds and saves a second playlist with id saved, whose index 1 is the track titled One.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("saved", "Saved");
        builder.path = "Audio45698/saved";
        builder.setTracks(new String[] { "track3.wav", "track1.wav" }, new String[] { "Three", "One" },
                new String[] { "", "" }, new String[] { "ASSET", "ASSET" });
        new Playlist.PlaylistLoader(builder.build()).save(audio, "saved.json");

        // The play intent names a playlist the service does not hold and carries a PendingIntent
        // for the loader; the test expects the service to run it, take the loaded playlist and
        // only then play index 1.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, audio, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(audio, 1,
                        Audio45698_PlaylistManager.createLoadIntent(audio, "saved.json"), 0));
        audio.startService(play);
        host.runServices();

        // After the hand-over the service's playlist is the saved one, and index 1, One, is
        // playing.
        assertEquals("saved", host.audioService.getPlaylist().id);
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals("One", host.audioService.getNowPlayingText());
    }
}
