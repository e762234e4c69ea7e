/*
 * Drives Audio45698_PlaylistManager as an IntentService under Robolectric and checks both the
 * local broadcasts it sends and the status it reports. Each case builds an intent that names the
 * playlist file and runs it through one full service lifecycle. It then reads the action suffix of
 * the last broadcast and the stored status. Expanding seeds the manager's static current playlist
 * from track resource arrays and, when saving is requested, writes the JSON file that a later load
 * reads back. The broadcast list is shared by every run in a test, so order checks count from its
 * start or its end.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Sent with every intent; the save and stale-file cases find the written JSON under this name
     * in the app's files directory.
     */
    private static final String FILE = "Audio45698_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects every matching broadcast in arrival order and is never cleared within a test, so
     * reports from earlier runs stay ahead of later ones.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AppHost host;

    /**
     * Runs before each test so the receiver is registered before any service run; a broadcast sent
     * before registration would never reach the list.
     */
    @Before
    public void listen() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each report name is appended to the manager's prefix plus "broadcast." to match the full
        // actions sent; lastBroadcast strips everything up to the final dot to get these names
        // back.
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(Audio45698_PlaylistManager.getPrefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        return new Intent(action, null, context, Audio45698_PlaylistManager.class)
                .putExtra(Audio45698_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    private Intent expandIntent() {
        // Expanding fails without a current playlist (see the cancel test), so one with this id
        // and path is set first; the path "Audio45698/playlist_19" yields the folder "Audio45698"
        // asserted later.
        Playlist.PlaylistBuilder input = new Playlist.PlaylistBuilder(context);
        input.id = Audio45698.class.getName();
        input.path = "Audio45698/playlist_19";
        Audio45698_PlaylistManager.setCurrentPlaylist(input.build());
        // The four resource arrays give parallel file, title, description and type entries; with
        // saving after expanding set, one run sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return intent(Audio45698_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio45698_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio45698_track_files)
                .putExtra(Audio45698_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio45698_track_titles)
                .putExtra(Audio45698_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio45698_track_descriptions)
                .putExtra(Audio45698_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio45698_track_types)
                .putExtra(Audio45698_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private void run(Intent intent) {
        // One complete create, handle and destroy cycle per intent; the static current playlist
        // survives between runs, which is what lets LOAD and SAVE see earlier results.
        Robolectric.buildIntentService(Audio45698_PlaylistManager.class, intent).create().handleIntent().destroy();
        // Broadcasts are read only after the host idles, so reports posted during the run have
        // reached the receiver.
        AppHost.idle();
    }

    private String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Example: an action ending in "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private PlaylistStatus status() {
        // getStatus takes a ContextWrapper, and the application context is one, hence the cast.
        return Audio45698_PlaylistManager.getStatus((android.content.ContextWrapper) context);
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() {
        run(expandIntent());
        // The first report of the run, read from the start of the list, must be the expansion.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(broadcasts.get(0).getAction().lastIndexOf('.') + 1));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(context.getFilesDir(), FILE).exists());
        Playlist expanded = Audio45698_PlaylistManager.getCurrentPlaylist();
        // Three entries in each resource array give three items.
        assertEquals(3, expanded.size());
        assertEquals("Audio45698", expanded.folder);

        // Cleared so that the playlist seen after LOAD can only have come from the file.
        Audio45698_PlaylistManager.setCurrentPlaylist(null);
        run(intent(Audio45698_PlaylistManager.ACTION_LOAD));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // A successful load reports FRESH, while the expand-and-save run before it left SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio45698_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.items, loaded.items);

        // SAVE writes the current playlist.
        loaded.items.remove(2);
        // loaded is the manager's own current playlist, so removing its third item changed what
        // this SAVE writes; the reload then finds 3 - 1 = 2 items.
        run(intent(Audio45698_PlaylistManager.ACTION_SAVE));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        run(intent(Audio45698_PlaylistManager.ACTION_LOAD));
        assertEquals(2, Audio45698_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void loadReportsStaleMissingAndBadFiles() throws Exception {
        // A fresh test has no file yet, so the load reports NOT_FOUND rather than an error.
        run(intent(Audio45698_PlaylistManager.ACTION_LOAD));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        run(expandIntent());
        File file = new File(context.getFilesDir(), FILE);
        String json = new String(Files.readAllBytes(file.toPath()));
        // The saved timestamp becomes 1000 and the load below accepts at most 60000 ms of age; the
        // test expects that file to count as too old, so nothing loads and the status is STALE.
        Files.write(file.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes());
        run(intent(Audio45698_PlaylistManager.ACTION_LOAD).putExtra(Audio45698_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.STALE, status());

        // Unparseable content gives ERROR_LOADING, yet the broadcast is still PLAYLIST_NOT_LOADED
        // rather than ERROR.
        Files.write(file.toPath(), "not a playlist".getBytes());
        run(intent(Audio45698_PlaylistManager.ACTION_LOAD));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // An empty filename is handled differently: the broadcast is ERROR, with the same
        // ERROR_LOADING status.
        run(intent(Audio45698_PlaylistManager.ACTION_LOAD).putExtra(Audio45698_PlaylistManager.EXTRA_FILENAME, ""));
        assertEquals("ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelStopsTheJobAndExpandWithoutAPlaylistFails() {
        // Created but not run through handleIntent, so the two lifecycle calls below can be made
        // in a chosen order.
        Audio45698_PlaylistManager manager = Robolectric.buildIntentService(Audio45698_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand before the LOAD is handled directly, so that
        // load reports CANCELLED_LOADING with an ERROR broadcast.
        manager.onStartCommand(intent(Audio45698_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(intent(Audio45698_PlaylistManager.ACTION_LOAD));
        AppHost.idle();
        assertEquals("ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        Audio45698_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist and none of the expand extras, expanding ends in
        // ERROR_EXPANDING.
        run(intent(Audio45698_PlaylistManager.ACTION_EXPAND));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR", lastBroadcast());
    }

    @Test
    public void theOpenScreenExpandsWhenNothingWasLoadedAndShowsTheExpandedPlaylist() throws Exception {
        Audio45698 audio = host.openAudioScreen();
        RecyclerView rows = (RecyclerView) audio.findViewById(R.id.recycler);
        // Nothing saved: the screen has the manager expand the playlist, then adopts it.
        audio.startService(intent(Audio45698_PlaylistManager.ACTION_LOAD));
        // Runs the service the screen started; no file exists, so the screen has the manager
        // expand, and the final status is SAVED.
        host.runServices();
        assertEquals(PlaylistStatus.SAVED, status());
        // The expansion report is expected second in the list, after one earlier broadcast.
        assertTrue(broadcasts.get(1).getAction().endsWith("PLAYLIST_EXPANDED"));
        // Compared with ==: the adapter holds the very item objects of the manager's current
        // playlist, not copies.
        assertTrue(((PlaylistAdapter) rows.getAdapter()).getItem(0) == Audio45698_PlaylistManager.getCurrentPlaylist().getItem(0));
        assertEquals("Low Tone", ((TextView) rows.getChildAt(0)).getText());
    }
}
