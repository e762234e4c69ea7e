/*
 * Exercises Playlist and AudioItem directly, with no service or screen involved. The cases cover
 * stepping through tracks under each repeat and shuffle mode, index and id lookups, item
 * comparison and URI normalising, track building from parallel arrays, and a Parcel round trip.
 * Every case starts from the playlist helper, so track i always has the file "track<i>.wav" and
 * the title "Track <i>".
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of size ASSET tracks; the titles array is passed twice, as titles and as
     * descriptions, and the path "Audio45698/playlist" gives the folder "Audio45698".
     */
    static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int index = 0; index < size; index++) {
            files[index] = "track" + index + ".wav";
            titles[index] = "Track " + index;
            types[index] = "ASSET";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.path = "Audio45698/playlist";
        return builder.setTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        assertEquals("Audio45698", playlist.folder);
        // A new playlist has no current item (getCurrentItem is null in the lookup test), so the
        // first manual next lands on index 0.
        assertTrue(playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // OFF stops at both ends.
        playlist.setCurrentIndex(2);
        // The repeat mode was never set, so the default behaves as OFF: at index 2 of 3, next
        // returns false and leaves the index where it was.
        assertFalse(playlist.next(Playlist.ChangeReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps a track that ended, but a manual next moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an ended track stays current, and next still returns true so playback
        // carries on.
        assertTrue(playlist.next(Playlist.ChangeReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Example: with three tracks, index 2 wraps forward to 0, and previous from 0 wraps back
        // to 2.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.ChangeReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // An empty playlist has nowhere to move, whatever the reason.
        assertFalse(playlist(0).next(Playlist.ChangeReason.MANUAL));
    }

    @Test
    public void shuffleGivesAnOrderThatStartsAtTheCurrentTrackAndThatNextFollows() {
        Playlist playlist = playlist(20);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The order holds all 20 indices once each, and the current index 7 comes first.
        assertEquals(20, new HashSet<>(playlist.shuffleOrder).size());
        assertEquals(Integer.valueOf(7), playlist.shuffleOrder.get(0));
        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        // With repeat OFF, next walks the shuffle order and returns false at its end, so the start
        // plus 19 moves rebuilds the whole order.
        while (playlist.next(Playlist.ChangeReason.TRACK_ENDED)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(playlist.shuffleOrder, played);
    }

    @Test
    public void lookupsAndItemComparison() {
        Playlist playlist = playlist(2);
        // The same id matches even with five tracks instead of two, while a different id or null
        // does not.
        assertTrue(playlist.matches(playlist(5)));
        Playlist other = playlist(2);
        other.id = "other";
        assertFalse(playlist.matches(other));
        assertFalse(playlist.matches(null));

        // Valid indices run from 0 to size - 1; for two tracks, 1 is valid and 2 and -1 are not.
        assertTrue(playlist.isValidIndex(1));
        assertFalse(playlist.isValidIndex(2));
        assertFalse(playlist.isValidIndex(-1));
        assertEquals("track1.wav", playlist.getItemUri(1));
        assertNull(playlist.getItemUri(2));
        assertNull(playlist.getCurrentItem());

        // Two nulls count as the same and one null does not; items built from identical arrays in
        // separate playlists count as the same.
        assertTrue(AudioItem.same(null, null));
        assertTrue(AudioItem.same(playlist.getItem(0), playlist(2).getItem(0)));
        assertFalse(AudioItem.same(playlist.getItem(0), playlist.getItem(1)));
        assertFalse(AudioItem.same(playlist.getItem(0), null));
        // The outer spaces are trimmed and %20 is decoded to a space; null becomes an empty
        // string.
        assertEquals("a b.mp3", AudioItem.normalizeUri(" a%20b.mp3 "));
        assertEquals("", AudioItem.normalizeUri(null));
    }

    @Test
    public void tracksOfUnequalArraysGiveNoItemsAndAnUnknownTypeFails() {
        String[] two = { "a", "b" };
        String[] three = { "a", "b", "c" };
        String[] types = { "ASSET", "ASSET" };
        // Three files against two titles does not throw; the builder produces no items.
        assertEquals(0, new Playlist.PlaylistBuilder("id", "name").setTracks(three, two, two, types).build().size());
        try {
            // An unknown type name throws from setTracks itself, before build is reached.
            new Playlist.PlaylistBuilder("id", "name").setTracks(two, two, two, new String[] { "ASSET", "VIDEO" });
            throw new AssertionError("VIDEO is no AudioItem.Type");
        } catch (IllegalArgumentException expected) {
            // AudioItem.Type.valueOf refuses the name, as the code says.
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = playlist(1).getItem(0);
        item.artist = "Artist";
        item.type = AudioItem.Type.STREAM;
        Parcel parcel = Parcel.obtain();
        // Written into a Parcel and read back with the class loader of AudioItem, so the item's
        // creator rebuilds it.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(item, copy);
        // A fresh item of the same track differs once artist and type were changed, so equality
        // covers at least one of those fields.
        assertNotEquals(item, playlist(1).getItem(0));
    }
}
