/*
 * Checks the audio cache end to end against a local HTTP server. The screen's context menu actions
 * start services, AppHost delivers them, and the tests read the cache's items, its files on disk
 * and its local broadcasts. Each test opens a new audio screen, points playlist rows at server
 * paths with remote, and then acts through choose. The receiver keeps only the last segment of
 * each action, such as "DOWNLOADED", in the order they arrive.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * start fills each byte with its index's low byte, so a shifted or cut-short copy fails the
     * byte comparison.
     */
    private static final byte[] TRACK = new byte[40000];

    private HttpServer server;
    private String base;
    private AppHost host;
    private Audio45698 audio;
    private AudioCacheService cache;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void start() throws Exception {
        for (int index = 0; index < TRACK.length; index++) {
            TRACK[index] = (byte) index;
        }
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/one.wav", 200, "audio/x-wav", TRACK);
        serve("/two.wav", 200, "audio/x-wav", "two".getBytes());
        // These are the two answers that htmlPagesAndServerErrorsEndInError expects to end in
        // ERROR: an HTML type, and status 500.
        serve("/page.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        serve("/broken.wav", 500, "text/plain", "no".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new AppHost();
        audio = host.openAudioScreen();
        cache = host.cacheService;
        // The default category lets broadcasts that carry it match. The six actions are every
        // cache broadcast the tests look for.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" }) {
            filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.broadcast." + name);
        }
        // This is the LocalBroadcastManager that AppHost's constructor reset, so the receiver sees
        // only this test's broadcasts.
        LocalBroadcastManager.getInstance(audio).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void stop() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void serve(String path, int code, String type, byte[] body) {
        // Every request to the path gets the same status, type and full body, with the length sent
        // first.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            OutputStream output = exchange.getResponseBody();
            output.write(body);
            output.close();
        });
    }

    /** Makes a playlist row a remote file at the server's path. */
    private String remote(int position, String path) {
        // The adapter's item is changed in place, so the screen's later actions on this row use
        // the new type and uri.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) audio.findViewById(R.id.recycler)).getAdapter())
                .getItem(position);
        item.type = AudioItem.Type.REMOTE;
        item.uri = base + path;
        return item.uri;
    }

    /** Chooses a context menu action for a row, as onCreateContextMenu's items carry them. */
    private void choose(int group, int position) throws Exception {
        // Menu.add takes group, item id, order and title, so the group carries the action and the
        // item id carries the row.
        MenuItem item = new ContextMenuBuilder(audio).add(group, position, 0, "action");
        audio.onContextItemSelected(item);
        // runServices then carries the started intents through to the cache and the downloader.
        host.runServices();
    }

    /**
     * The screen's context menu group ids for each action.
     */
    private static final int PLAY_LATER = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int DELETE = 19;

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndAgainAnswersAlreadyInCache() throws Exception {
        String uri = remote(0, "/one.wav");
        choose(DOWNLOAD, 0);
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The file must match TRACK byte for byte, which also shows that all 40000 bytes arrived.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // Once the download is over the cache is saved.
        assertTrue(broadcasts.contains("SAVED"));
        // audio_cache.dat in the app's files folder is where the current cache is saved.
        assertTrue(audio.getFileStreamPath("audio_cache.dat").exists());

        broadcasts.clear();
        // A second download of a finished file must not fetch it again.
        choose(DOWNLOAD, 0);
        // The answer is ALREADY_IN_CACHE; the READY state may be saved after it.
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(0));
        assertFalse(broadcasts.contains("DOWNLOADED"));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
        // Nothing is downloading, so the service leaves the foreground again.
        assertTrue(org.robolectric.Shadows.shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlPagesAndServerErrorsEndInError() throws Exception {
        String page = remote(0, "/page.wav");
        String broken = remote(1, "/broken.wav");
        // Each row is its own download, so each sends its own ERROR broadcast, two in all.
        choose(DOWNLOAD, 0);
        choose(DOWNLOAD, 1);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(broken).state);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertEquals(2, broadcasts.stream().filter("ERROR"::equals).count());
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        String uri = remote(0, "/one.wav");
        // downloadAudio is called on the service directly, so the item is QUEUED and the
        // downloader's start intent waits in the application's started-service queue.
        cache.downloadAudio(uri);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
        // Taking the intent off the queue keeps it from being delivered on its own, so the test
        // sets the order below.
        Intent download = org.robolectric.Shadows.shadowOf(audio.getApplication()).getNextStartedService();
        // The screen's cancel reaches the downloader before the queued download does.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The cancel is chosen without choose, so no services run, and its intent is taken off the
        // queue the same way.
        audio.onContextItemSelected(new ContextMenuBuilder(audio).add(CANCEL_DOWNLOAD, 0, 0, "cancel"));
        Intent cancel = org.robolectric.Shadows.shadowOf(audio.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        // Idling lets the main-thread follow-ups of the stopped download run before the state is
        // read.
        AppHost.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String uri = remote(0, "/one.wav");
        choose(DOWNLOAD, 0);
        // The path is read while the item is downloaded, so the check below looks at the file that
        // existed.
        File file = new File(cache.getFilePath(uri));
        choose(DELETE, 0);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
        assertFalse(cache.getCacheItem(uri).pinned);
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));

        // A file that is already gone only resets the item.
        String two = remote(1, "/two.wav");
        choose(DOWNLOAD, 1);
        // Removing the file without the cache knowing sets up a delete with nothing to remove.
        new File(cache.getFilePath(two)).delete();
        broadcasts.clear();
        choose(DELETE, 1);
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(two).state);
        // Only a delete that removed a file sends DELETED.
        assertFalse(broadcasts.contains("DELETED"));
    }

    @Test
    public void playLaterDownloadsThenPlaysTheTrack() throws Exception {
        // Row 2 must play once its download is done, and the current index shows which row the
        // service picked.
        remote(2, "/two.wav");
        choose(PLAY_LATER, 2);
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "/two.wav";
        String path = new File(cache.getCurrentDirectory(), "other.wav").getPath();
        // The intent goes straight to FileDownloader with its own target path and cache file, so
        // the current cache is not involved.
        Intent download = new Intent(audio, FileDownloader.class)
                .putExtra(AudioCacheService.IntentExtras.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.IntentExtras.EXTRA_TO_PATH, path)
                .putExtra(AudioCacheService.IntentExtras.EXTRA_AUDIO_CACHE_FILENAME, "other.dat");
        // deliver runs the downloader's whole cycle, and runServices then delivers what it
        // started.
        host.deliver(download);
        host.runServices();
        // The result is read back from other.dat on disk, which shows the downloader recorded it
        // there.
        CacheItem recorded = AudioCacheMap.read(audio, "other.dat").getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.state);
        assertTrue(recorded.pinned);
        assertEquals("other.wav", recorded.fileName);
        assertFalse(cache.hasCacheEntry(uri));
        assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void theCacheFileRoundTripsEveryItem() throws Exception {
        String one = remote(0, "/one.wav");
        choose(DOWNLOAD, 0);
        // Position and priority are set so that the compared fields hold values the copy must
        // reproduce.
        cache.savePosition(one, 1234);
        cache.setItemPriority(one, 3);
        // A second item, QUEUED, checks a state other than DOWNLOADED.
        cache.setItemStatus("http://127.0.0.1/queued.wav", CacheItem.CacheState.QUEUED);
        // ACTION_SAVE_CACHE with a file name writes the current cache under that name.
        cache.onStartCommand(new Intent(AudioCacheService.ServiceInfo.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.ServiceInfo.EXTRA_FILENAME, "copy.dat"), 0, 1);
        host.runServices();
        // copy.dat is registered with no map, and the load below then fills it from the file.
        AudioCacheService.registerCache("copy.dat", null);
        cache.onStartCommand(new Intent(AudioCacheService.ServiceInfo.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.ServiceInfo.EXTRA_FILENAME, "copy.dat"), 0, 1);
        host.runServices();
        AudioCacheMap copy = AudioCacheService.getCache("copy.dat");
        // The loaded map must be a separate object, not the current cache under another name.
        assertTrue(copy != cache.currentCache);
        for (String uri : new String[] { one, "http://127.0.0.1/queued.wav" }) {
            CacheItem original = cache.getCacheItem(uri);
            CacheItem read = copy.getItem(uri);
            assertEquals(original.state, read.state);
            assertEquals(original.fileName, read.fileName);
            assertEquals(original.pinned, read.pinned);
            assertEquals(original.priority, read.priority);
            assertEquals(original.position, read.position);
            assertEquals(original.complete, read.complete);
        }

        // The file that is not the current one loads again when asked again.
        AudioCacheService.registerCache("copy.dat", null);
        cache.onStartCommand(new Intent(AudioCacheService.ServiceInfo.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.ServiceInfo.EXTRA_FILENAME, "copy.dat"), 0, 1);
        host.runServices();
        assertTrue(AudioCacheService.getCache("copy.dat") != null);
    }

    @Test
    public void theScreenMergesItsOldCacheFileOnceAndSyncsTheRowsWithTheDisk() throws Exception {
        // The screen's old cache file, not merged yet, is merged on the next connect, then deleted.
        audio.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://127.0.0.1/old.wav", CacheItem.CacheState.DOWNLOADED);
        old.setFilePath("http://127.0.0.1/old.wav", "old.wav");
        // The old file is written under the screen's name in the app's files folder.
        old.write(audio, "Audio45698_cache.dat");
        String one = remote(0, "/one.wav");
        String two = remote(1, "/two.wav");
        choose(DOWNLOAD, 0);
        choose(DOWNLOAD, 1);
        // Deleting two's file makes the disk disagree with the cache, and the reconnect must
        // notice that.
        new File(cache.getFilePath(two)).delete();

        // Stopping and starting the screen makes it connect to the services again, which runs the
        // merge and the sync.
        host.audioController.stop().start();
        host.runServices();

        assertTrue(cache.hasCacheEntry("http://127.0.0.1/old.wav"));
        assertFalse(audio.getFileStreamPath("Audio45698_cache.dat").exists());
        // isNotFound reports the old name as gone once the merge has deleted its file.
        assertTrue(AudioCacheService.isNotFound(audio, "Audio45698_cache.dat"));
        assertTrue(cache.getCacheItem(one).complete);
        // The row whose file vanished falls back to NONE, while one, still on disk, is marked
        // complete.
        assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem(two).state);
    }
}
