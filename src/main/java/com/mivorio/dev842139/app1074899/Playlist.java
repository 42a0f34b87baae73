/*
 * Models the player's track list. items is kept in list order, alongside order, a permutation of
 * item indexes that is the play sequence in SHUFFLE mode. next and previous move by steps through
 * stepOf and trackAt, so one code path serves both modes. setCurrentIndex clears the position
 * whenever the track changes. PlaylistLoader saves and restores a playlist as JSON,
 * PlaylistExpander builds one from resource arrays and M3U downloads, and checkConsistency repairs
 * the running service's copy.
 */
package com.mivorio.dev842139.app1074899;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its current index, shuffle and repeat modes and the metadata
 * the playlist managers carry over. The items keep their list order; when shuffled, the tracks
 * play in a separate play order.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Why the current track changes: the listener asked for it, or the track ended by itself.
     */
    public enum AdvanceType {MANUAL, AUTOMATIC}

    /**
     * How build() sets the current index: AUTOMATIC starts at the first track to play, MANUAL
     * keeps the index given (-1: none yet).
     */
    public enum IndexMode {MANUAL, AUTOMATIC}

    /**
     * Asset tracks are files in assets/&lt;folder&gt;/.
     */
    static final String DEFAULT_FOLDER = "audio";

    public String id;
    public String name;
    public String description;
    public String author;
    public String copyright;
    public String imageUrl;
    public String album;
    public String genre;
    /**
     * A playlist read back from JSON gets null here when its file holds no folder, not this
     * default.
     */
    public String folder = DEFAULT_FOLDER;
    public String ownerClassName;
    /**
     * -1 means no current track; isCurrentIndex never treats -1 as current.
     */
    public int currentIndex = -1;
    /** Playback position in the current track, in milliseconds. */
    public long position;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public IndexMode indexMode = IndexMode.MANUAL;
    /**
     * PlaylistLoader does not store this, so a playlist read back always starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * add() keeps order a permutation of item indexes by appending each new index;
     * checkConsistency restores that when it breaks.
     */
    final List<AudioItem> items = new ArrayList<>();
    /** The play order in shuffle mode, as indexes into items. */
    final List<Integer> order = new ArrayList<>();

    Playlist() {
    }

    /**
     * A copy with its own item and order lists.
     */
    Playlist(Playlist from) {
        id = from.id;
        name = from.name;
        description = from.description;
        author = from.author;
        copyright = from.copyright;
        imageUrl = from.imageUrl;
        album = from.album;
        genre = from.genre;
        folder = from.folder;
        ownerClassName = from.ownerClassName;
        currentIndex = from.currentIndex;
        position = from.position;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
        indexMode = from.indexMode;
        playerState = from.playerState;
        // addAll copies references, so the AudioItem objects are shared with the source while the
        // two lists are separate.
        items.addAll(from.items);
        order.addAll(from.order);
    }

    void add(AudioItem item) {
        // The new item's index is items.size() before it is added, so it joins the end of the play
        // order; a shuffled list plays new tracks last.
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Moving to another track restarts at 0 ms; setting the same index keeps the position.
        if (index != currentIndex) {
            position = 0;
        }
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of the first item that matches the given one, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // matches() decides equality, so duplicates resolve to the first occurrence.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, giving -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new play order; the current track comes first, so playback goes on from it.
     */
    public void shuffle() {
        // Every index is shuffled and then the current one is moved to the front. With order
        // [0,1,2,3] and currentIndex 2, a shuffle to [3,2,0,1] becomes [2,3,0,1]. shuffleMode
        // itself is left as it is.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes by value; remove(int) would drop whatever sits at position
            // currentIndex.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * True when both lists play the same tracks in the same sequence.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Step k of each list is compared, each through its own shuffle mode. A shuffled list
        // therefore equals a sequential one whose items follow its play order.
        for (int step = 0; step < size(); step++) {
            if (!items.get(trackAt(step)).matches(other.items.get(other.trackAt(step)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist: equal ids, whatever the contents and state.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id is never the same playlist, not even as itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    private int stepOf(int index) {
        // Turns an item index into its place in the play sequence: in SHUFFLE with order [2,0,1],
        // index 0 is step 1. An invalid index such as -1 gives step -1, so next() starts from step
        // 0.
        if (!isValidIndex(index)) {
            return -1;
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int trackAt(int step) {
        // The inverse of stepOf. The step must lie in 0..size-1: SEQUENTIAL returns it unchecked,
        // and order.get throws outside that range.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(step) : step;
    }

    /**
     * Moves to the next track in play order and returns its index. A track that ends by itself
     * (AUTOMATIC) under ONE_TRACK plays again. After the last track the list starts over under
     * ALL_TRACKS; otherwise -1 is returned and the index stays.
     */
    public int next(AdvanceType type) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only an automatic advance repeats the track; a manual skip under ONE_TRACK moves on as
        // usual. The position is reset here because setCurrentIndex keeps it when the index does
        // not change.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            position = 0;
            return currentIndex;
        }
        // Example: SEQUENTIAL with 3 items and currentIndex 2 gives step 3, which is past the end.
        // OFF then returns -1, while ALL_TRACKS wraps to track 0. In SHUFFLE with order [2,0,1]
        // and current 0, the step becomes 2, which is track 1.
        int step = stepOf(currentIndex) + 1;
        if (step >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            step = 0;
        }
        setCurrentIndex(trackAt(step));
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track
     * the list goes round to the last under ALL_TRACKS; otherwise -1 is returned and the index
     * stays.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // From step 0, or with no current track (step -2), the walk falls before the start.
        // ALL_TRACKS then goes to the last step and the other modes return -1; ONE_TRACK plays no
        // part here.
        int step = stepOf(currentIndex) - 1;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            step = items.size() - 1;
        }
        setCurrentIndex(trackAt(step));
        return currentIndex;
    }

    /**
     * True when the track types array names a `playlist` entry with a file.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // The loop runs only as far as the shorter array, and an entry counts only when it is a
        // playlist type with a non-empty file.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repairs the running AudioService's playlist before it is synced: an index outside the
     * items becomes -1, and a play order that no longer covers the items starts over in list
     * order.
     */
    public static void checkConsistency() {
        // The static AudioService.instance is read once; with no running service or no playlist
        // nothing changes.
        AudioService service = AudioService.instance;
        Playlist playlist = service != null ? service.playlist : null;
        if (playlist != null) {
            if (!playlist.isValidIndex(playlist.currentIndex)) {
                playlist.currentIndex = -1;
            }
            // Equal sizes plus every index 0..n-1 present means order is a permutation. With 3
            // items, [0,2,2] fails containsAll and [0,1] fails the size test, so both are reset to
            // [0,1,2].
            if (playlist.order.size() != playlist.items.size()
                    || !playlist.order.containsAll(sequence(playlist.items.size()))) {
                playlist.order.clear();
                playlist.order.addAll(sequence(playlist.items.size()));
            }
        }
    }

    private static List<Integer> sequence(int size) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            list.add(i);
        }
        return list;
    }

    static String optString(JSONObject json, String key) {
        // isNull is true for both a missing key and a JSON null, so either gives null where
        // optString alone would give an empty string.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Writes and reads a playlist as a JSON file in the app's files directory, with the time it
     * was saved. A read can be cancelled from another thread by setting state to CANCELLED; a
     * write always runs to its end.
     */
    public static class PlaylistLoader {

        /**
         * RUNNING covers a read or write under way. CANCELLED is set from outside, and finish()
         * never overwrites it.
         */
        public enum LoadState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * volatile so that a cancel from another thread is seen by the read loop between buffers.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file read or written was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * The playlist to write, or the one read once state is FINISHED.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private void finish(LoadState end) {
            // A cancelled loader stays CANCELLED whatever the outcome, so a caller that cancelled
            // never sees FINISHED or FAILED.
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; content that is no
         * playlist leaves the loader FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            // A loader cancelled before the read starts stays CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked between 8 KB reads, so the read stops after at most one
                // more buffer.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // A missing file or a read error sets FAILED, unless the loader was cancelled, and
                // is rethrown to the caller.
                finish(LoadState.FAILED);
                throw e;
            }
            // A cancelled read drops the partial text and keeps the previous playlist.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
                Playlist read = fromJson(json);
                // timestamp is read after parsing but before playlist is assigned. A file without
                // it therefore fails and leaves both the previous playlist and timestamp in place.
                timestamp = json.getLong("timestamp");
                playlist = read;
                finish(LoadState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
            }
        }

        /**
         * The playlist read, or null before a successful read.
         */
        public Playlist createPlaylist(Context context) {
            // Returns the stored object itself, not a copy.
            return state == LoadState.FINISHED ? playlist : null;
        }

        public void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // The time is taken before writing. It goes into the file, and into timestamp only
            // once the write has succeeded.
            long now = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                // JSONException is wrapped so callers only see IOException. state is set directly
                // because a write takes no account of cancellation.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            timestamp = now;
            state = LoadState.FINISHED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // put drops a key whose value is null, so unset strings are absent from the file and
            // fromJson reads them back as null.
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("copyright", p.copyright);
            json.put("imageUrl", p.imageUrl);
            json.put("album", p.album);
            json.put("genre", p.genre);
            json.put("folder", p.folder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("currentIndex", p.currentIndex);
            json.put("position", p.position);
            // Modes are stored by enum name, so renaming a constant makes older files fail on read
            // with IllegalArgumentException.
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("indexMode", p.indexMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(item.toJson());
            }
            json.put("items", items);
            // The play order is saved as is, so a shuffled sequence survives being saved and read
            // back.
            json.put("order", new JSONArray(p.order));
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = optString(json, "id");
            p.name = optString(json, "name");
            p.description = optString(json, "description");
            p.author = optString(json, "author");
            p.copyright = optString(json, "copyright");
            p.imageUrl = optString(json, "imageUrl");
            p.album = optString(json, "album");
            p.genre = optString(json, "genre");
            p.folder = optString(json, "folder");
            p.ownerClassName = optString(json, "ownerClassName");
            // Numeric and mode fields are required: getInt, getLong and getString throw
            // JSONException when they are missing.
            p.currentIndex = json.getInt("currentIndex");
            p.position = json.getLong("position");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.indexMode = IndexMode.valueOf(json.getString("indexMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                p.items.add(AudioItem.fromJson(items.getJSONObject(i)));
            }
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                p.order.add(order.getInt(i));
            }
            return p;
        }
    }

    /**
     * Builds a playlist from the arrays of files, titles, descriptions and track types. A
     * `playlist` entry is an M3U list that is downloaded and expanded into its entries (remote
     * files titled by their #EXTINF line). cancel() may be called from another thread: it stops
     * the expansion and breaks off a download under way.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * PENDING until expand runs. CANCELLED from cancel() is never replaced, and FAILED makes
         * build() return null.
         */
        private volatile PlaylistLoader.LoadState expandState = PlaylistLoader.LoadState.PENDING;
        /**
         * The list download in progress, kept so that cancel() on another thread can disconnect
         * it; it is null between downloads.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            // The owner recorded is the runtime class of the given context, such as the calling
            // activity's own class.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return expandState == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return expandState == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return expandState == PlaylistLoader.LoadState.CANCELLED;
        }

        public void cancel() {
            expandState = PlaylistLoader.LoadState.CANCELLED;
            // The field is copied first because the download thread nulls it when it finishes.
            // Disconnecting makes a blocked read fail with IOException.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /**
         * Reads the four arrays from resources and expands them.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                          int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            expandState = PlaylistLoader.LoadState.RUNNING;
            try {
                // Entries are walked by the length of files. A cancel stops before the next entry
                // and keeps the tracks added so far.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // A playlist entry adds every track of its downloaded M3U list, all
                        // carrying that entry's description; its own title is not used.
                        addEntries(files[i], descriptions[i]);
                    } else {
                        add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                if (!isCancelled()) {
                    expandState = PlaylistLoader.LoadState.FINISHED;
                }
            } catch (IOException e) {
                if (!isCancelled()) {
                    expandState = PlaylistLoader.LoadState.FAILED;
                }
            }
            return this;
        }

        private void addEntries(String listUrl, String description) throws IOException {
            URL base = new URL(listUrl);
            HttpURLConnection open = (HttpURLConnection) base.openConnection();
            // Published before the cancel check, so any cancel() from here on can disconnect it.
            connection = open;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                if (isCancelled()) {
                    return;
                }
                int code = open.getResponseCode();
                // Any reply outside 2xx aborts the expansion as an IOException.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + ": " + listUrl);
                }
                try (InputStream in = open.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        text.write(buffer, 0, count);
                    }
                }
            } finally {
                // Cleared before disconnecting, so cancel() no longer reaches this connection.
                connection = null;
                open.disconnect();
            }
            String title = null;
            for (String line : new String(text.toByteArray(), StandardCharsets.UTF_8).split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Relative entries resolve against the list's URL and absolute ones stay as
                    // they are. A malformed entry throws MalformedURLException, which fails the
                    // expansion.
                    String uri = new URL(base, line).toString();
                    // Without a preceding #EXTINF title, the last path segment names the track,
                    // b.mp3 in the example.
                    if (title == null || title.length() == 0) {
                        title = uri.substring(uri.lastIndexOf('/') + 1);
                    }
                    add(new AudioItem(title, description, uri, AudioItem.TrackType.FILE));
                    // A title applies to the one entry that follows it.
                    title = null;
                }
            }
        }

        /**
         * The playlist built so far, or null when an expansion failed. Under IndexMode.AUTOMATIC
         * it starts at the first track to play; an index outside the items becomes -1.
         */
        public Playlist build() {
            // A cancelled expansion still builds, from the tracks gathered before the cancel.
            if (expandState == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            // The copy constructor gives the result its own lists, so later additions to the
            // expander do not reach it.
            Playlist playlist = new Playlist(this);
            if (indexMode == IndexMode.AUTOMATIC && !playlist.isValidIndex(playlist.currentIndex)
                    && playlist.size() > 0) {
                // trackAt(0) follows the play order: SEQUENTIAL starts at 0, and SHUFFLE at
                // order.get(0), for example 2 for order [2,0,1].
                playlist.currentIndex = playlist.trackAt(0);
            }
            // This also covers MANUAL with a stale index and an empty list under AUTOMATIC, both
            // of which end at -1.
            if (!playlist.isValidIndex(playlist.currentIndex)) {
                playlist.currentIndex = -1;
            }
            return playlist;
        }
    }
}
