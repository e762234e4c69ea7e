/*
 * Tests the track info dialog that the Audio45698 screen opens from a row's context menu. Tags of
 * bundled and remote files come from Robolectric's media metadata retriever shadow, and live
 * streams add a status read over HTTP from a local test server. Each case picks a row through
 * trackInfo, reads which fields the dialog shows, and may rebuild the screen to check what
 * survives. The status page parser is also tested directly through TrackMetadata.parse, which
 * gives back the shared empty instance for anything incomplete.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * A status page body as the stream server returns it: parse reads 12 as current listeners, 1
     * as status, 30 as peak, 100 as the limit and 128 as bitrate, and keeps the remainder, commas
     * included, as the title; the value 25 is not asserted.
     */
    private static final String STATUS = "<html><body>12,1,30,100,25,128,Live Song, Part 2</body></html>";

    private HttpServer server;
    private String base;
    /**
     * Counts status requests across both servers, so a test can prove a page was not fetched a
     * second time.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private AppHost host;
    private Audio45698 audio;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every status request gets the same page and bumps the counter.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = STATUS.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream output = exchange.getResponseBody();
            output.write(body);
            output.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        audio = host.openAudioScreen();
    }

    @After
    public void stop() {
        // Stops the server at once after each test.
        server.stop(0);
    }

    private AudioItem item(int position) {
        // Returns the adapter's own item, so changing its type or uri changes what the screen uses
        // for that row.
        return ((PlaylistAdapter) ((RecyclerView) audio.findViewById(R.id.recycler)).getAdapter())
                .getItem(position);
    }

    /** Chooses "Track info" in the row's context menu, and returns the dialog that ends up showing. */
    private Dialog trackInfo(int position) {
        // A device prepares a managed dialog on every show, Robolectric only when it creates it:
        // the dialog shown before is removed, so that the next show prepares it.
        audio.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(audio);
        ((RecyclerView) audio.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
        // Item 0 of the row's menu is Track info; selecting it through onMenuItemSelected with the
        // context menu feature follows the screen's own menu path.
        audio.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
        // The dialog is read only after the host idles, once the screen has filled it.
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // null marks a field the dialog hides, so asserting null checks that it is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private DataSource asset(String path) throws Exception {
        AssetFileDescriptor fd = audio.getAssets().openFd(path);
        // The shadow retriever looks metadata up by data source, so this builds the one it sees
        // when the asset's descriptor, offset and length are opened.
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        // The host's media engine reads the tags that the bundled file holds.
        DataSource track = asset("Audio45698/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tone");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        Dialog dialog = trackInfo(0);
        assertEquals("Low Tone", shown(dialog, R.id.title_text));
        assertEquals("Tone Generator", shown(dialog, R.id.artist_text));
        assertEquals("Test Tones", shown(dialog, R.id.album_text));
        assertEquals("2026", shown(dialog, R.id.year_text));
        // Not a stream, so the stream status field and its heading stay hidden.
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        // The description comes from the playlist entry, not from the tags.
        assertEquals("One second of a 220 Hz tone.", shown(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());

        // The dialog comes back after a rotation.
        host.audioController.recreate();
        AppHost.idle();
        assertEquals("Tone Generator", shown(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void aTrackWithoutTagsFallsBackToItsPlaylistTitleAndABadAssetGivesAToast() throws Exception {
        // Row 1 has no tags registered, so its title falls back to the playlist title and the
        // artist field is hidden.
        Dialog dialog = trackInfo(1);
        assertEquals("Middle Tone", shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.artist_text));

        // With a file that the assets lack, the row's info cannot be read, and a toast appears
        // instead of the dialog.
        item(2).uri = "missing.wav";
        trackInfo(2);
        assertEquals(audio.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScreenRebuiltWhileTheManagerExpandsEndsThePendingFetch() throws Exception {
        // The bundled track's tags are still being read when the screen is rebuilt, and the
        // manager is expanding the playlist meanwhile, so the new screen has none yet.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Async tasks now go to an executor that drops them, so the tag reading started here never
        // finishes.
        trackInfo(0);
        // The manager's status lives in shared preferences named by its prefix without the final
        // dot; EXPANDING there makes the rebuilt screen treat an expansion as under way.
        audio.getSharedPreferences(Audio45698_PlaylistManager.getPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // Rebuilt while the fetch is pending, and with no playlist loaded yet.
        host.audioController.recreate();
        // A device shows the restored progress dialog again, which prepares it; Robolectric leaves
        // that out.
        host.audioController.get().showDialog(3);
        AppHost.idle();
        // The pending fetch ends with the could-not-get-item toast instead of a dialog.
        assertEquals(audio.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoReadsTheTagsOfARemoteFile() {
        item(1).type = AudioItem.Type.REMOTE;
        // A URL on the test server; only the metadata shadow answers for it.
        item(1).uri = base + "/remote.mp3";
        // Keyed by the URL with an empty header map, the data source that the screen's remote
        // lookup is expected to match.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(1).uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        assertEquals("Remote Artist", shown(trackInfo(1), R.id.artist_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatusAndABadPageIsNotFetchedAgain() throws Exception {
        item(0).type = AudioItem.Type.STREAM;
        // The status comes from the /7.html handler of this same server, since that is the only
        // source of the text asserted below.
        item(0).uri = base + "/stream";
        Dialog dialog = trackInfo(0);
        String newline = System.getProperty("line.separator");
        // The playlist title, a blank line, then the stream title from the status page.
        assertEquals("Low Tone" + newline + newline + "Live Song, Part 2", shown(dialog, R.id.title_text));
        // Example: listeners 12 of limit 100, peak 30, max 100 and bitrate 128, each taken from
        // the status page.
        assertEquals("Stream is online" + newline + "Listeners: 12 of 100" + newline + "Peak listeners: 30"
                + newline + "Max listeners: 100" + newline + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));

        // A server whose page is no status page: no stream info, and the page is not fetched again.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = "<html><body>Not found</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        item(1).type = AudioItem.Type.STREAM;
        item(1).uri = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
        // A page without values parses to the empty metadata, so the status field is hidden.
        assertEquals(null, shown(trackInfo(1), R.id.shoutcast_text));
        int requests = statusRequests.get();
        // Showing the same row again keeps the plain playlist title and makes no new request, as
        // the unchanged count proves.
        assertEquals("Middle Tone", shown(trackInfo(1), R.id.title_text));
        assertEquals(requests, statusRequests.get());
        other.stop(0);
    }

    @Test
    public void statusPagesAreParsedOnlyWhenWhole() {
        // Seven comma-separated fields inside the body; the title keeps its own comma because it
        // takes the remainder.
        TrackMetadata metadata = TrackMetadata.parse(STATUS);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.listenerLimit);
        assertEquals(128, metadata.bitrate);
        assertEquals("Live Song, Part 2", metadata.getStreamTitle());
        // Too few fields, a page without values and non-numeric values all give back the very
        // instance that empty() returns.
        assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body>12,1,30,100</body></html>"));
        assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body>Not found</body></html>"));
        assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }
}
