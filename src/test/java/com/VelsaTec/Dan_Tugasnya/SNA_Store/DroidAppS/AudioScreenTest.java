/*
 * Robolectric tests for the Audio45698 screen: its bundled track rows and music controls, the
 * shuffle and repeat toggles and the preferences that restore them, the share text built from a
 * track's fields, the per-row context menu, and the Up action. Each test gets a fresh screen from
 * AppHost.openAudioScreen in open. The helpers reach into the RecyclerView and its
 * PlaylistAdapter, so a test can change an item's fields and then read what the screen sends.
 * shareTextOfRow relies on Share being the last context-menu entry, the order that
 * longPressOpensTheRowsContextMenu pins down.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * These fields are set again before every test, so no screen or row state carries over between
     * tests.
     */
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
     * Returns the adapter's own AudioItem, so writing to its public fields changes what later
     * menus and share texts read; the cast assumes the adapter is a PlaylistAdapter.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) rows.getAdapter()).getItem(position);
    }

    /**
     * Fills a fresh ContextMenuBuilder from the child view at that position, as a long press
     * would; child positions match adapter positions only while all three rows are laid out.
     */
    private ContextMenuBuilder longPress(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(audio);
        rows.getChildAt(position).createContextMenu(menu);
        return menu;
    }

    private String shareTextOfRow(int position) {
        ContextMenuBuilder menu = longPress(position);
        // Passes the last menu item with the window's context-menu feature id, as the platform
        // does when a context item is tapped, so the screen's own selection handling builds the
        // share intent.
        audio.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(menu.size() - 1));
        // getNextStartedActivity removes the intent it returns, so each call sees only the share
        // started by this selection.
        Intent send = shadowOf(audio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The qualifiers fix a 360 by 640 dp phone screen, so the row-width check below is measured
     * against a known layout.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenShowsTheBundledTracksAndItsControls() {
        assertEquals("Audio", audio.getSupportActionBar().getTitle());
        // All three bundled tracks must be laid out as children, because the index-based checks
        // and helpers depend on it.
        assertEquals(3, rows.getChildCount());
        assertEquals("Low Tone", ((TextView) rows.getChildAt(0)).getText());
        assertEquals("Middle Tone", ((TextView) rows.getChildAt(1)).getText());
        assertEquals("High Tone", ((TextView) rows.getChildAt(2)).getText());
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar }) {
            assertEquals(View.VISIBLE, audio.findViewById(id).getVisibility());
        }
        // On a phone-wide screen each music control has room within its row.
        for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat }) {
            View control = audio.findViewById(id);
            assertTrue(control.getWidth() > 0);
            assertTrue(control.getRight() <= ((View) control.getParent()).getWidth());
        }
        // Before anything plays, the title and total-time views show their idle placeholder texts.
        assertEquals("No track", ((TextView) audio.findViewById(R.id.track_title)).getText());
        assertEquals("0:00", ((TextView) audio.findViewById(R.id.time_total)).getText());
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesWithToastsAndComeBackOnTheNextStart() throws Exception {
        ImageView shuffle = (ImageView) audio.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) audio.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's starting colour filter is the 'off' reference for both
        // indicators.
        Object offColour = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offColour, shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(offColour, shuffle.getColorFilter());

        // Repeat cycles through three modes, so three clicks bring it back to off; the toasts fix
        // the order current song, all songs, off.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        for (String toast : toasts) {
            repeat.performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(offColour, repeat.getColorFilter());

        // One shuffle click turns shuffle on and two repeat clicks reach all songs, which the
        // preferences must then hold as SHUFFLE and ALL_TRACKS.
        shuffle.performClick();
        repeat.performClick();
        repeat.performClick();
        String prefs = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioActivity";
        assertEquals("SHUFFLE", audio.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", audio.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        // The next start shows the saved modes checked in the options menu.
        Audio45698 again = Robolectric.buildActivity(Audio45698.class).setup().get();
        // A detached MenuBuilder stands in for the action bar menu; onPrepareOptionsMenu runs
        // after onCreateOptionsMenu so the check states come from the restored modes.
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNotEquals(offColour, ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());

        // The submenus set the modes too.
        shadowOf(again).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheTrackDescription() {
        // With no track chosen, the options-menu share text names the app instead of a track.
        shadowOf(audio).clickMenuItem(R.id.share);
        assertEquals("Listening to DroidAppS", shadowOf(audio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("Listening to Low Tone", shareTextOfRow(0));
        // The description appends artist, album and year in parentheses and leaves out fields that
        // are unset: row 0 gets all three, row 1 only album and year, row 2 only the year.
        item(0).artist = "Artist";
        item(0).album = "Album";
        item(0).year = "2001";
        assertEquals("Listening to Low Tone (Artist, Album, 2001)", shareTextOfRow(0));
        item(1).album = "Album";
        item(1).year = "2002";
        assertEquals("Listening to Middle Tone (Album, 2002)", shareTextOfRow(1));
        item(2).year = "2003";
        // A REMOTE item also has its uri appended after the parentheses.
        item(2).type = AudioItem.Type.REMOTE;
        item(2).uri = "http://127.0.0.1/high.wav";
        assertEquals("Listening to High Tone (2003) http://127.0.0.1/high.wav", shareTextOfRow(2));
        // With an empty title the text is just the uri, and the year is dropped as well.
        item(2).title = "";
        assertEquals("Listening to http://127.0.0.1/high.wav", shareTextOfRow(2));

        // The options menu describes the current track.
        rows.getChildAt(1).performClick();
        shadowOf(audio).getNextStartedActivity();
        // The stop command goes straight to the service; the share text still describes Middle
        // Tone afterwards, so the current track is kept after a stop.
        host.audioService.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 2);
        shadowOf(audio).clickMenuItem(R.id.share);
        assertEquals("Listening to Middle Tone (Album, 2002)", shadowOf(audio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressOpensTheRowsContextMenu() {
        // Row 1 is Middle Tone, whose title becomes the menu header.
        ContextMenu menu = longPress(1);
        assertEquals("Middle Tone", ((ContextMenuBuilder) menu).getHeaderTitle());
        String[] titles = { "Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share" };
        assertEquals(titles.length, menu.size());
        for (int index = 0; index < titles.length; index++) {
            assertEquals(titles[index], menu.getItem(index).getTitle());
            // Every entry's item id is the long-pressed row's position, here 1, matching how
            // PlaybackTest.choose builds context items.
            assertEquals(1, menu.getItem(index).getItemId());
        }
        // Index 4 is Share; a true result means the screen handled the selection.
        assertTrue(audio.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(4)));
        assertEquals(Intent.ACTION_SEND, shadowOf(audio).getNextStartedActivity().getAction());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // android.R.id.home is the Up button: the screen must start MainActivity explicitly and
        // finish itself.
        shadowOf(audio).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(audio).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(audio.isFinishing());
    }
}
