/*
 * Holds tracks in play order with a current index that navigation moves according to the repeat
 * mode and that shuffling keeps on the same track. PlaylistExpander builds a playlist from
 * parallel track arrays, reading podcast entries as RSS files from the assets. PlaylistLoader
 * writes a playlist to, and reads one from, a private JSON file; both builders reach the private
 * items list directly. An expander must have been created with a Context first, since that
 * constructor stores the static context that feed reading uses. The loader's status freezes once
 * it is set to CANCELLED.
 */
package com.solretia.son;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index. Shuffling reorders the list itself, so the list
 * shown is the order played. Built by PlaylistExpander, saved and loaded by PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The type string of a track array entry that names an RSS feed to expand. */
    private static final String PODCAST = "podcast";

    /** The expander's key; also the asset folder. */
    public String id;
    public String title;
    public String folder;
    /** The activity that shows this playlist. */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String description;
    public String author;
    public String artwork;
    public String category;

    /**
     * Filled only by the nested builders; the outer class has no add or remove method.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** -1 when there is no current track. It may also be out of range; see setCurrentIndex. */
    private int currentIndex = -1;

    private Playlist(String id, String title) {
        this.id = id;
        // The folder starts as the id, so an expanded playlist reads its feeds from the asset
        // folder named by its key.
        this.folder = id;
        this.title = title;
    }

    /**
     * True when an entry of the track types array is a feed, which only the playlist manager
     * expands. The type alone tells, so the files array is not read.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (PODCAST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the activities compare playlists. There is nothing to set up.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Null when index is out of range.
     */
    public AudioItem getItem(int index) {
        // For example, with three items, indices 0 to 2 give items and -1 or 3 give null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        // Null when there is no current track (-1) or when the index was set past the end.
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes any value, even one with no item; getCurrentItem then returns null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // False whenever index is invalid, so with no current track even isCurrentIndex(-1) is
        // false.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The cache key of the item at index: its uri. Null when index is out of range.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The position of this very item object, or -1.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * The position of the first item with this uri, or -1.
     */
    public int indexOfUrl(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, and a null argument never matches, so it gives -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the list, which is already in shuffled order under SHUFFLE. After
     * the last track ALL_TRACKS wraps to the first; OFF and ONE_TRACK stay on the last (replaying
     * one track on completion is the service's part). An empty list keeps -1.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Math.max maps -1 (no current track), and any lower value, to 0. For example, with 3
        // items at index 2, ALL_TRACKS gives 0 and OFF gives 2. An index past the end, say 7,
        // gives 8 and is clamped the same way.
        int next = Math.max(currentIndex + 1, 0);
        if (next >= items.size()) {
            next = repeatMode == RepeatMode.ALL_TRACKS ? 0 : items.size() - 1;
        }
        currentIndex = next;
    }

    /**
     * Moves to the previous track. Before the first track ALL_TRACKS wraps to the last; OFF and
     * ONE_TRACK stay on the first. An empty list keeps -1.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Math.min pulls an index past the end back to the last item. For example, with 3 items at
        // index 0, ALL_TRACKS gives 2 and OFF gives 0; from -1 the result -2 also falls to the
        // repeat rule.
        int previous = Math.min(currentIndex - 1, items.size() - 1);
        if (previous < 0) {
            previous = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = previous;
    }

    /**
     * Reorders the list at random. The current item stays current at its new position.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Shuffles the backing list in place, so getItem and the shown order change with it.
        Collections.shuffle(items);
        // With no current item the index is left as it was, now pointing at whatever item landed
        // there.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * True when other is the same logical playlist (the same id). False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * True only for this very object.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * True when other holds the same tracks in the same order, as the same instance always does.
     */
    public boolean hasSameOrder(Playlist other) {
        // Different sizes end the check early; otherwise each pair at the same position goes to
        // AudioItem.areSame.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The asset path of a playlist's file: relative to the playlist's folder, or the name alone
     * when there is no folder.
     */
    static String assetPath(String folder, String file) {
        // For example, folder "a" and file "b.xml" give "a/b.xml"; a null or empty folder gives
        // "b.xml".
        return folder == null || folder.length() == 0 ? file : folder + "/" + file;
    }

    /**
     * Makes the first track current, or none when the list is empty.
     */
    private void rewind() {
        // Called by build and load so that a new playlist starts on its first track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Builds a playlist from the parallel track arrays (entry i of each describes one track). The
     * activities set the key and modes and add the arrays with withResources; a playlist manager
     * rebuilds with the old playlist's id, title and metadata and adds the arrays with addTracks.
     * An entry of type podcast is an RSS file in the playlist's asset folder; build() turns each
     * of its items with an enclosure into a file track, and the channel's description, image,
     * author and category into the playlist's metadata.
     */
    public static class PlaylistExpander {

        /**
         * The application context, for reading feeds from the assets. The managers construct the
         * expander without a context, so the activities' constructor keeps it here; every
         * expansion is started by an activity that has built one first.
         */
        private static volatile Context appContext;

        /** The playlist id and asset folder, e.g. "Audio629447/playlist_1075169_794668_629447". */
        public String key;
        public String ownerClassName;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String artwork;
        public String category;

        private String title;
        /**
         * These are four parallel lists. build reads titles, descriptions and types at each index
         * it walks in files, so they must be kept the same length.
         */
        private final List<String> files = new ArrayList<String>();
        private final List<String> titles = new ArrayList<String>();
        private final List<String> descriptions = new ArrayList<String>();
        private final List<String> types = new ArrayList<String>();

        /** Volatile because cancel() comes from the main thread while build() runs on a worker. */
        private volatile boolean cancelled;
        /**
         * pending and running let the managers tell an expander that has not started from one that
         * is in progress or finished; build turns pending off for good.
         */
        private volatile boolean pending = true;
        private volatile boolean running;

        public PlaylistExpander(Context context) {
            // Only the static context is set; key and title stay null and the track lists stay
            // empty.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            // Relies on the appContext stored earlier by the Context constructor for any podcast
            // entry.
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            return addTracks(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Appends rather than replaces, so two calls give one list holding both sets of tracks
            // in call order.
            Collections.addAll(this.files, files);
            Collections.addAll(this.titles, titles);
            Collections.addAll(this.descriptions, descriptions);
            Collections.addAll(this.types, trackTypes);
            return this;
        }

        /**
         * Null when a feed can't be read. A playlist built after cancel() may be incomplete; the
         * caller checks isCancelled() and drops it.
         */
        public Playlist build() {
            // Cleared before anything else, so isPending is false while the playlist is being set
            // up and also after a failure.
            pending = false;
            running = true;
            try {
                Playlist playlist = new Playlist(key, title);
                playlist.ownerClassName = ownerClassName;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.category = category;
                // cancelled is checked only between entries; a feed that is already being read
                // finishes all its items.
                for (int i = 0; i < files.size() && !cancelled; i++) {
                    if (PODCAST.equals(types.get(i))) {
                        // Opened relative to the playlist folder; a missing asset throws
                        // IOException and the whole build returns null.
                        InputStream in = appContext.getAssets().open(assetPath(playlist.folder, files.get(i)));
                        try {
                            readFeed(playlist, in);
                        } finally {
                            in.close();
                        }
                    } else {
                        playlist.items.add(new AudioItem(titles.get(i), files.get(i),
                                descriptions.get(i), AudioItem.TrackType.fromString(types.get(i))));
                    }
                }
                // Shuffled after the feeds are expanded so their tracks are mixed in too, and
                // before rewind so the first shuffled track becomes current.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    Collections.shuffle(playlist.items);
                }
                playlist.rewind();
                return playlist;
            } catch (IOException e) {
                // Both failures are printed and fall through to return null; the finally block
                // still clears running.
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                running = false;
            }
            return null;
        }

        /**
         * Reads an RSS 2.0 feed. Each item with an enclosure adds a file track with the item's
         * title and description; the channel's description, image url, itunes:author and category
         * replace the playlist's.
         */
        private static void readFeed(Playlist playlist, InputStream in)
                throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off the prefix stays in the tag name, which lets "itunes:author"
            // match as a plain string.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the XML declaration or the
            // stream.
            parser.setInput(in, null);
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String url = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                // Null for text and other non-tag events; the equals calls below handle that.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Cleared at each item start so an item missing a title, description or
                        // enclosure does not inherit the previous item's.
                        itemTitle = null;
                        itemDescription = null;
                        url = null;
                    } else if (inItem) {
                        // Inside an item only its own title, description and enclosure url are
                        // read; other tags are passed over.
                        if ("title".equals(name)) {
                            // nextText moves the parser to this tag's end tag, so the loop's
                            // next() goes on from there.
                            itemTitle = parser.nextText();
                        } else if ("description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if ("image".equals(name)) {
                        // Tracks the image block so that only its url tag sets the artwork.
                        inImage = true;
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            playlist.artwork = parser.nextText();
                        }
                    } else if ("description".equals(name)) {
                        // Outside item and image, these tags overwrite the playlist's metadata,
                        // and a later tag of the same name wins.
                        playlist.description = parser.nextText();
                    } else if ("itunes:author".equals(name)) {
                        playlist.author = parser.nextText();
                    } else if ("category".equals(name)) {
                        playlist.category = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        // An item without an enclosure url adds no track; its title and
                        // description may be null.
                        if (url != null) {
                            playlist.items.add(new AudioItem(itemTitle, url, itemDescription,
                                    AudioItem.TrackType.FILE));
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }

        /**
         * Only sets the flag; build sees it between entries, and the caller must still check
         * isCancelled on the result.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True until build() starts. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files folder. The file holds
     * the save time, the id, title, owner screen and metadata, and the tracks; the repeat and
     * shuffle modes are not stored (the activities apply their own to a loaded playlist).
     */
    public static class PlaylistLoader {

        public enum LoaderStatus { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the managers set CANCELLED on the main thread while load or save runs on
         * the worker. CANCELLED is never overwritten.
         */
        public volatile LoaderStatus state = LoaderStatus.PENDING;
        /** The save time in ms since the epoch: written by save, read back by load. */
        public long timestamp;

        /**
         * Null for a loader made with the no-argument constructor until a load succeeds; save
         * needs it set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderStatus state) {
            // Once the state is CANCELLED, later RUNNING, DONE or FAILED updates are dropped, so a
            // cancel made during work is still visible afterwards.
            if (this.state != LoaderStatus.CANCELLED) {
                this.state = state;
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a playlist
         * leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderStatus.RUNNING);
            // Stays FAILED unless the end of the try is reached; finally applies it even when an
            // IOException propagates.
            LoaderStatus result = LoaderStatus.FAILED;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The whole file is read into memory first and then decoded as UTF-8, the encoding
                // save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, tracks and each track's type are required, and a missing one throws
                // JSONException so the load ends FAILED. The other fields fall back to null.
                timestamp = json.getLong("timestamp");
                Playlist loaded = new Playlist(json.optString("id", null),
                        json.optString("title", null));
                loaded.ownerClassName = json.optString("owner", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.items.add(new AudioItem(track.optString("title", null),
                            track.optString("uri", null), track.optString("description", null),
                            AudioItem.TrackType.fromString(track.getString("type"))));
                }
                // The loaded playlist starts at its first track with the SEQUENTIAL and OFF modes
                // from its constructor.
                loaded.rewind();
                // Replaced only on success, so a failed load leaves toPlaylist returning the
                // earlier playlist.
                playlist = loaded;
                result = LoaderStatus.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                setState(result);
            }
        }

        /**
         * The playlist read by load, or null when nothing was loaded.
         */
        public Playlist toPlaylist(Context context) {
            // Returns the field as it is, so a loader built with a playlist and never loaded
            // returns that playlist.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderStatus.RUNNING);
            LoaderStatus result = LoaderStatus.FAILED;
            try {
                // Set before writing, so it stays updated even if the write below fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // In Android's JSONObject a null value removes the key, so null metadata is left
                // out of the file and load's optString gives null back.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("owner", playlist.ownerClassName);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // The lowercase enum name is written with Locale.US so it does not depend on
                    // the device language, and it is what load passes to TrackType.fromString.
                    track.put("type", item.type.name().toLowerCase(Locale.US));
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                result = LoaderStatus.DONE;
            } catch (JSONException e) {
                // Rethrown as IOException; finally still records FAILED.
                throw new IOException(e);
            } finally {
                setState(result);
            }
        }

        public boolean isFailed() {
            return state == LoaderStatus.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderStatus.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderStatus.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderStatus.RUNNING;
        }
    }
}
