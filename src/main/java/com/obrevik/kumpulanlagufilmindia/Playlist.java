package com.obrevik.kumpulanlagufilmindia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of AudioItems with a current track, a play order (sequential or shuffled) and a repeat
 * mode. PlaylistExpander builds one from the track resource arrays and expands its playlist
 * entries into their tracks; PlaylistLoader stores one as JSON in the app's private files.
 */
public class Playlist {

    public enum PlaylistOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is a press of previous/next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    public enum PlaylistStartMode {
        AUTOMATIC
    }

    public String id;
    public String name;
    public String title;
    public String creator;
    public String annotation;
    public String info;
    public String date;
    public String image;
    /**
     * The asset folder of the asset tracks; null or empty means the assets' root.
     */
    public String folder;
    public String activityClassName;
    public PlaylistStartMode startMode = PlaylistStartMode.AUTOMATIC;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * The track indexes in play order: in sequence, or shuffled.
     */
    private List<Integer> playOrder;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        playOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            playOrder.add(i);
        }
    }

    /**
     * True when any track of the arrays is a playlist that expands into tracks.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        int count = Math.min(types.length, res.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until no playlist is being read or written on a manager's worker thread, so that what
     * this thread reads next is what was last stored.
     */
    static void sync() {
        synchronized (Playlist.class) {
            // holding the lock means no load or save is running
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lists built from the same source (the same track arrays) share their id.
     */
    boolean hasSameSource(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same object, or a list from the same source with the same tracks in the same places, so
     * that an index into one is valid in the other.
     */
    boolean sameAs(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !hasSameSource((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        if (list.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && playOrder.equals(other.playOrder);
    }

    /**
     * Plays every track once in a new random order that starts with the current track.
     */
    void shuffle() {
        Collections.shuffle(playOrder);
        if (currentIndex != -1) {
            playOrder.remove(Integer.valueOf(currentIndex));
            playOrder.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track of the play order (sequential unless the order is SHUFFLE). At the
     * end of a track ONE_TRACK replays it; past the last track only ALL_TRACKS starts over.
     * Returns false when there is no next track, leaving the current one as it is.
     */
    boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> sequence = activeOrder();
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /**
     * Moves to the track before the current one in the play order; before the first only
     * ALL_TRACKS wraps to the last. Returns false when there is none.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> sequence = activeOrder();
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) {
                return false;
            }
            position = sequence.size() - 1;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    private List<Integer> activeOrder() {
        if (order == PlaylistOrder.SHUFFLE) {
            return playOrder;
        }
        List<Integer> sequence = new ArrayList<Integer>(playOrder);
        Collections.sort(sequence);
        return sequence;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return new JSONObject().put("id", id).put("name", name).put("title", title).put("creator", creator)
                .put("annotation", annotation).put("info", info).put("date", date).put("image", image)
                .put("activityClassName", activityClassName)
                .put("startMode", startMode.name()).put("order", order.name()).put("repeatMode", repeatMode.name())
                .put("playOrder", new JSONArray(playOrder)).put("currentIndex", currentIndex).put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.creator = json.optString("creator", null);
        playlist.annotation = json.optString("annotation", null);
        playlist.info = json.optString("info", null);
        playlist.date = json.optString("date", null);
        playlist.image = json.optString("image", null);
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.startMode = PlaylistStartMode.valueOf(json.getString("startMode"));
        playlist.order = PlaylistOrder.valueOf(json.getString("order"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray playOrder = json.getJSONArray("playOrder");
        if (playOrder.length() == items.size()) {
            playlist.playOrder.clear();
            for (int i = 0; i < playOrder.length(); i++) {
                playlist.playOrder.add(playOrder.getInt(i));
            }
        }
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a Playlist from track arrays. expand() also replaces each playlist entry (an M3U file
     * at a URL) by the tracks it lists; it can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String title;
        public String creator;
        public String annotation;
        public String info;
        public String date;
        public String image;
        /**
         * The asset folder the expanded list keeps (see Playlist.folder).
         */
        public String folder;
        public String activityClassName;
        public PlaylistStartMode startMode = PlaylistStartMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        /**
         * A list made by a screen is named after the screen's class.
         */
        public PlaylistExpander(Context context) {
            this.name = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return withTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track per file; a missing title or description reads as "".
         */
        PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Source.fromType(i < types.length ? types[i] : null)));
            }
            return this;
        }

        Playlist build() {
            return build(new ArrayList<AudioItem>(tracks));
        }

        /**
         * Returns null when cancelled or when a playlist entry can't be read.
         */
        Playlist expand() {
            running = true;
            try {
                List<AudioItem> expanded = new ArrayList<AudioItem>();
                for (AudioItem track : tracks) {
                    if (cancelled) {
                        return null;
                    }
                    if (track.source == AudioItem.Source.PLAYLIST) {
                        expanded.addAll(readM3u(track));
                    } else {
                        expanded.add(track);
                    }
                }
                return cancelled ? null : build(expanded);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
                done = true;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !running && !done;
        }

        boolean isRunning() {
            return running;
        }

        private Playlist build(List<AudioItem> items) {
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.date = date;
            playlist.image = image;
            playlist.folder = folder;
            // the managers rebuild a list from its id and name only: the name still tells its screen
            playlist.activityClassName = activityClassName != null ? activityClassName : name;
            playlist.startMode = startMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            if (order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * An "#EXTINF:-1,Title" line marks its entry as a live stream with that title; other
         * entries are web files. Entries without a title take the playlist entry's.
         */
        private static List<AudioItem> readM3u(AudioItem entry) throws IOException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(entry.uri).openStream(), "UTF-8"));
            try {
                String info = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        info = line.substring(8);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean live = info != null && info.startsWith("-1");
                        int comma = info != null ? info.indexOf(',') : -1;
                        String title = comma >= 0 && comma < info.length() - 1 ? info.substring(comma + 1) : entry.title;
                        items.add(new AudioItem(new URL(new URL(entry.uri), line).toString(), title, entry.description,
                                live ? AudioItem.Source.STREAM : AudioItem.Source.URL));
                        info = null;
                    }
                }
            } finally {
                reader.close();
            }
            return items;
        }
    }

    /**
     * Reads and writes a Playlist as JSON in a private file, with the time it was saved. Reading
     * and writing hold Playlist's lock (see sync()).
     */
    public static class PlaylistLoader {
        enum CancelState {
            NONE, CANCELLED
        }

        volatile CancelState state = CancelState.NONE;
        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;

        private Playlist playlist;
        private volatile boolean running;
        private volatile boolean done;
        private boolean failed;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            running = true;
            try {
                byte[] data;
                synchronized (Playlist.class) {
                    data = readAll(context.openFileInput(filename));
                }
                if (state == CancelState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = Playlist.fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                failed = true;
                throw new IOException("broken playlist file " + filename, e);
            } finally {
                running = false;
                done = true;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            try {
                byte[] data = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson()).toString().getBytes("UTF-8");
                synchronized (Playlist.class) {
                    FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("playlist can't be written as JSON", e);
            }
        }

        boolean isPending() {
            return !running && !done;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        }
    }
}
