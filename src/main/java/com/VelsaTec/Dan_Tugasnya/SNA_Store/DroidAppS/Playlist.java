/*
 * Keeps an ordered list of AudioItems with a current index, and works out the next or previous
 * track from the sequential or shuffled order and the repeat mode. PlaylistBuilder makes a new
 * Playlist from parallel track arrays. PlaylistLoader writes a Playlist to a JSON file in the
 * app's files folder and reads it back, and the Playlist(PlaylistLoader, Context) constructor then
 * copies that result out. A shuffled order is kept and rebuilt whenever it no longer fits the item
 * count.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with the current track, the play order and the repeat mode.
 */
public class Playlist {

    /**
     * OFF stops at either end, ONE_TRACK repeats only on TRACK_ENDED in next(), and ALL_TRACKS
     * wraps at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * There is one constant; read() uses valueOf, so a saved source of any other name makes the
     * file fail to load.
     */
    public enum PlaylistSource { AUTOMATIC }

    public enum ChangeReason {
        /** The listener asked for another track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    /**
     * Created lazily by ensureInitialized(); shuffle() calls that first, so it is never null where
     * it is used.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String description;
    public String category;
    public String imageUrl;
    /** The assets folder that the items' URIs are relative to. */
    public String folder;
    public PlaylistSource source;
    public long created;
    public long updated;
    public List<AudioItem> items;
    /** The play order under SHUFFLE: item indexes, each once. */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped; neither the loader constructor nor save() carries it over, so a reloaded
     * playlist is Stopped again.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track, so getCurrentItem() returns null, and next() from -1 goes to the
     * first track of the play order.
     */
    private int currentIndex = -1;

    /**
     * Leaves every field at its default; the builder and the loader fill it in.
     */
    Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this();
        // The loader must hold a playlist, from read() or from its own constructor, or this line
        // throws NullPointerException. The lists are assigned, so items and shuffleOrder are
        // shared with the loader's playlist; the context is unused.
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        description = read.description;
        category = read.category;
        imageUrl = read.imageUrl;
        folder = read.folder;
        source = read.source;
        created = read.created;
        updated = read.updated;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        currentIndex = read.currentIndex;
    }

    /**
     * Sets up the random source that shuffle() draws from.
     */
    public static synchronized void ensureInitialized() {
        // synchronized together with this check makes sure only one Random is created, even when
        // two threads arrive at once.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the playlist manager loads and expands this app's playlist (the bool resource
     * playlist_expandable); false means the screen builds its pre-defined playlist itself.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Two playlists match when they have the same id.
     */
    public boolean matches(Playlist other) {
        // ObjectUtils.equal makes two playlists that both have null ids match each other.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int size() {
        // A null item list counts as empty, which every index check below relies on.
        return items == null ? 0 : items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check; an out-of-range index simply makes getCurrentItem() return
        // null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track of the play order and returns true, or returns false and stays.
     * A track that ended is kept under ONE_TRACK; past the last track ALL_TRACKS wraps to the
     * first and the other modes stop.
     */
    public boolean next(ChangeReason reason) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // Under ONE_TRACK a finished track keeps its index and returns true, so the caller replays
        // it; a MANUAL request moves on as in the other modes.
        if (reason == ChangeReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives the current track's place in the order, or -1 when there is none, so the
        // next place is then 0. Example: sequential, 3 items, current 2 gives position 3, past the
        // end; OFF returns false and keeps 2, while ALL_TRACKS goes to 0.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order and returns true; before the first track
     * ALL_TRACKS wraps to the last, the other modes stay and return false.
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // From the first place, or from no current track (-1 - 1 = -2), the position is negative.
        // ALL_TRACKS then goes to the last place, for example 2 for three items.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = size - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        // All indexes are shuffled, then the current one is moved to the front so the playing
        // track starts the new order. Example: 4 items with current 2, shuffled to [3, 2, 0, 1],
        // become [3, 0, 1] and then [2, 3, 0, 1].
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), which takes out the value currentIndex;
            // remove(int) would drop the element at that place instead.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        // A missing order, or one whose length no longer equals the item count, such as after
        // items changed or when a saved order was read, is replaced by a fresh shuffle before use.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        return order;
    }

    /**
     * Builds a playlist, from the track arrays or from fields set one by one.
     */
    public static class PlaylistBuilder {

        public enum BuildState { PENDING, BUILDING, FINISHED, CANCELLED }

        /** The playlist's path; its folder is the part before the last '/'. */
        public String path;
        public String id;
        public String name;
        public String title;
        public String description;
        public String category;
        public String imageUrl;
        public List<AudioItem> items;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Set by setTracks(); build() stores it as both created and updated, so it stays 0 when
         * setTracks was never called.
         */
        public long timestamp;
        /**
         * volatile, so a cancel() from another thread is seen by the setTracks loop and by
         * build().
         */
        public volatile BuildState buildState = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One item a track, when the four arrays are of one length; otherwise no items. Each type
         * must be an AudioItem.Type name, or valueOf throws.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            buildState = BuildState.BUILDING;
            // Cleared first, so arrays that are null or of unequal lengths leave the builder with
            // no items and a playlist of size 0.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                // The cancel check runs before each item, so a cancel midway leaves a partial
                // list, which build() then discards by returning null.
                for (int index = 0; index < files.length && !isCancelled(); index++) {
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[index];
                    itemBuilder.title = titles[index];
                    itemBuilder.description = descriptions[index];
                    itemBuilder.type = AudioItem.Type.valueOf(types[index]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            return this;
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            // The folder is the path up to its last '/': "audio/list.json" gives "audio", while a
            // path without '/' or a null path gives null.
            playlist.folder = path != null && path.lastIndexOf('/') >= 0 ? path.substring(0, path.lastIndexOf('/')) : null;
            playlist.source = source;
            playlist.items = items;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.created = timestamp;
            playlist.updated = timestamp;
            // currentIndex and shuffleOrder are left unset, so the new playlist starts with no
            // current track and builds its shuffle order on first use.
            buildState = BuildState.FINISHED;
            return playlist;
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's files folder.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * volatile, so a state written on one thread, such as CANCELLED, is seen by read() running
         * on another.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist read or written was saved, in milliseconds. */
        public long timestamp;
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException without the file, and IOException for a file that is not
         * a playlist.
         */
        public void read(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // Opened before the try, so a missing file throws straight out without passing through
            // the catch or the finally.
            FileInputStream input = new FileInputStream(new File(context.getFilesDir(), filename));
            try {
                // The array is sized from the file's length. The loop repeats because one read may
                // return fewer bytes than asked, and an early end of file stops it with what was
                // read so far.
                byte[] data = new byte[(int) input.getChannel().size()];
                int length = 0;
                while (length < data.length) {
                    int read = input.read(data, length, data.length - length);
                    if (read < 0) {
                        break;
                    }
                    length += read;
                }
                // A cancel seen after reading returns before parsing, leaving state CANCELLED and
                // playlist and timestamp unchanged.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(data, 0, length, StandardCharsets.UTF_8));
                Playlist read = new Playlist();
                // optString with a null fallback turns a missing key into null. This mirrors
                // save(), where JSONObject.put with a null value removes the key.
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.category = json.optString("category", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.folder = json.optString("folder", null);
                read.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                // Several keys are required: created, updated, both modes, currentIndex, items
                // with each item's type, and timestamp. A missing one throws JSONException, which
                // the catch turns into an IOException with state FAILED.
                read.created = json.getLong("created");
                read.updated = json.getLong("updated");
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                read.items = new ArrayList<>(items.length());
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    read.items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("artist", null), item.optString("album", null),
                            item.optString("year", null), item.optString("description", null),
                            AudioItem.Type.valueOf(item.getString("type"))));
                }
                if (json.has("shuffleOrder")) {
                    JSONArray order = json.getJSONArray("shuffleOrder");
                    read.shuffleOrder = new ArrayList<>(order.length());
                    for (int index = 0; index < order.length(); index++) {
                        read.shuffleOrder.add(order.getInt(index));
                    }
                }
                timestamp = json.getLong("timestamp");
                // playlist is replaced only after the whole file has parsed, so a failed read
                // keeps the previous one.
                playlist = read;
                state = LoadState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } finally {
                input.close();
            }
        }

        /**
         * Needs a playlist, from the second constructor or an earlier read(). Writes every field
         * except playerState, and null fields are left out of the file.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                // The save time goes into the file as timestamp, so a later read() restores it;
                // playlist.updated itself is not changed.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("imageUrl", playlist.imageUrl);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("created", playlist.created);
                json.put("updated", playlist.updated);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("timestamp", timestamp);
                JSONArray items = new JSONArray();
                for (int index = 0; index < playlist.size(); index++) {
                    AudioItem audioItem = playlist.items.get(index);
                    items.put(new JSONObject()
                            .put("uri", audioItem.uri)
                            .put("title", audioItem.title)
                            .put("artist", audioItem.artist)
                            .put("album", audioItem.album)
                            .put("year", audioItem.year)
                            .put("description", audioItem.description)
                            .put("type", audioItem.type.name()));
                }
                json.put("items", items);
                // Written only when an order exists; otherwise read() leaves shuffleOrder null and
                // playOrder() shuffles afresh.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // The whole document is built before the file is opened, so a JSONException leaves
                // any existing file untouched.
                OutputStream output = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    output.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    output.close();
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
