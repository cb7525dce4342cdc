/*
 * Holds an ordered list of AudioItems and a current index that every navigation call reads and
 * moves. Builder fills the items from four parallel arrays, possibly on a worker thread that
 * another thread can cancel, and build turns the Builder into a playlist. Serializer writes the
 * id, title, modes, index, timestamp and tracks as one JSON object in a private file, and parses
 * them back into fields that the Serializer constructor copies. Navigation goes through step,
 * which walks either the item order or shuffleOrder and rebuilds shuffleOrder whenever its size no
 * longer matches the items.
 */
package com.velraren.android;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The audio player's list of tracks with its current index and play modes. Built by a Builder from
 * the bundled track arrays, or read back from a saved file by a Serializer.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum SourceType { AUTOMATIC }
    /**
     * Only COMPLETED lets ONE_TRACK repeat a track; MANUAL moves on even under ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String album;
    public String description;
    public String artist;
    public String coverImage;
    /** The assets folder that asset track urls are relative to; the id names it. */
    public String folder;
    public String ownerClass;
    public SourceType sourceType;
    public long timestamp;
    /** Where the tracks came from; nothing in this app sets it. */
    public String source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public List<AudioItem> items;
    /** The play order while shuffling: every item index once. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Every new instance starts Stopped, loaded ones included, because the Serializer does not
     * store this field.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Holds -1 or an item index. setCurrentIndex and load store any value as given, so reads go
     * through isValidIndex and getItem.
     */
    private int currentIndex;

    private Playlist(Builder builder) {
        id = builder.id;
        title = builder.title;
        album = builder.album;
        description = builder.description;
        artist = builder.artist;
        coverImage = builder.coverImage;
        folder = id;
        ownerClass = builder.ownerClass;
        sourceType = builder.sourceType;
        timestamp = builder.timestamp;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // Keeps items non-null for every playlist built by a Builder, including one whose arrays
        // failed the checks.
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        // -1 keeps getCurrentItem null for an empty list. For a non-empty list the first track is
        // current.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Takes what the serializer loaded; the context is not needed for that. */
    public Playlist(Serializer serializer, Context context) {
        // Only what the Serializer stores is copied. Album, description, artist, cover image,
        // owner and source type stay null, and shuffleOrder starts empty until step rebuilds it.
        id = serializer.id;
        title = serializer.title;
        folder = id;
        timestamp = serializer.timestamp;
        shuffleMode = serializer.shuffleMode;
        repeatMode = serializer.repeatMode;
        items = serializer.items;
        currentIndex = serializer.currentIndex;
    }

    /** Called before playlists are compared; a playlist keeps no shared state to check. */
    public static void checkState() {
    }

    /**
     * Expanding fills the playlist from the four bundled track arrays, so a playlist is expandable
     * when they hold tracks to fill it with: equal lengths, at least one entry.
     */
    public static boolean isExpandable(Context context) {
        // Only the lengths are compared, so a bad type name in the arrays still makes addTracks
        // throw.
        Resources res = context.getResources();
        int count = res.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_files).length;
        return count > 0 &&
            count == res.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_titles).length &&
            count == res.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_descriptions).length &&
            count == res.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_types).length;
    }

    /**
     * Also accepts a null list, which the Serializer constructor copies as given.
     */
    public int size() {
        return items == null ? 0 : items.size();
    }

    /** Playlists with the same id are the same playlist, whichever instance holds it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids also count as the same playlist, because TextUtils.equals treats two nulls
        // as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Gives null both for an index outside the list and for an item whose url is null.
     */
    public String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); ++i)
            order.add(i);
        // Collections.shuffle uses its own random source, so each call gives a new order.
        Collections.shuffle(order);
        // Moving the current track to the front makes shuffled play continue from it: with current
        // 2 and order [0,2,1], the result is [2,0,1]. With no current track the whole order stays
        // random.
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        // The list is replaced as a whole. step rebuilds it whenever its size differs from the
        // item count.
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order; false, with the index unchanged, when there is
     * none. A completed track repeats under ONE_TRACK.
     */
    public boolean next(AdvanceReason reason) {
        // Returning true without moving tells the caller to play the same track again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK &&
            isValidIndex(currentIndex))
            return true;
        return step(1);
    }

    public boolean previous() {
        return step(-1);
    }

    // Steps through the play order (the shuffle order while shuffling); only ALL_TRACKS wraps.
    private boolean step(int delta) {
        int count = size();
        // An empty list has nowhere to move, whatever the repeat mode.
        if (count == 0)
            return false;
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // Rebuilds a missing or stale order before indexing it, so a freshly loaded playlist gets
        // one on its first step.
        if (shuffled && shuffleOrder.size() != count)
            shuffle();
        // In shuffle mode the position is the current track's place in shuffleOrder. With order
        // [2,0,1] and current 0 the position is 1, so next reaches position 2, which is track 1. A
        // current index of -1 gives position -1 in both modes, so next starts at position 0.
        int position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + delta;
        // With 3 tracks, next from position 2 gives 3, which wraps to 0 under ALL_TRACKS and
        // otherwise returns false. previous from 0 gives -1, which wraps to 2.
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = position < 0 ? count - 1 : 0;
        }
        // A false return above leaves currentIndex unchanged; this is the only line in step that
        // changes it.
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return true;
    }

    /** Collects a playlist's fields; addTracks can run on a worker thread and be cancelled. */
    public static class Builder {
        public enum State { PENDING, RUNNING, STARTED, CANCELLED, COMPLETE }

        public String id;
        public String title;
        public String album;
        public String description;
        public String artist;
        public String coverImage;
        public SourceType sourceType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public List<AudioItem> items;
        public long timestamp;
        /**
         * Volatile so that a cancel from another thread is seen by the addTracks loop at its next
         * check.
         */
        public volatile State state = State.PENDING;

        /** The owner defaults to the context's class. */
        public Builder(Context context) {
            // This constructor leaves id and title null.
            ownerClass = context.getClass().getName();
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Entry i of each array describes track i. If any array is missing or the lengths differ,
         * the playlist gets no items. The timestamp and COMPLETE are set only when not cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before the call does no work and keeps its fields.
            if (state == State.CANCELLED)
                return this;
            state = State.RUNNING;
            // Clears the items of any earlier call, so failed checks below leave no items rather
            // than stale ones.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null &&
                files.length == titles.length && files.length == descriptions.length &&
                files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; ++i) {
                    // Checked before each track, so a cancel stops the loop between items. That
                    // leaves a partial list with no new timestamp, and build then returns null.
                    if (state == State.CANCELLED)
                        return this;
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.url = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // AudioItem.Type constant. The exception leaves the state at RUNNING.
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            // Also reached when the arrays failed the checks, so an empty playlist still gets a
            // timestamp and COMPLETE.
            timestamp = System.currentTimeMillis();
            state = State.COMPLETE;
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Null when cancelled. */
        public Playlist build() {
            // A cancel made after addTracks finished still makes build return null.
            return isCancelled() ? null : new Playlist(this);
        }
    }

    /**
     * Saves a playlist (id, title, items, modes, current index, timestamp) as JSON in the app's
     * private files, or loads one. A load stops early when state is set to CANCELLED from another
     * thread.
     */
    public static class Serializer {
        /**
         * RUNNING during save or load and FAILED when the JSON could not be built or parsed. A
         * CANCELLED state set from outside stops load.
         */
        public enum State { PENDING, RUNNING, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        /** The playlist's timestamp, whose age decides whether a loaded playlist is stale. */
        public long timestamp;
        /**
         * Set only by the saving constructor, while the loaded fields below are set only by load.
         */
        private Playlist playlist;
        private String id;
        private String title;
        private List<AudioItem> items;
        private ShuffleMode shuffleMode;
        private RepeatMode repeatMode;
        private int currentIndex;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void save(Context context, String filename) throws IOException {
            // Set unconditionally, so a cancel made before save is overwritten and does not stop
            // it.
            state = State.RUNNING;
            String text;
            try {
                // Items are written in list order, so after a load each track keeps its index and
                // currentIndex points at the same track.
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject json = new JSONObject();
                    json.put("url", item.url);
                    json.put("title", item.title);
                    json.put("description", item.description);
                    json.put("type", item.type.name());
                    array.put(json);
                }
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                // The Serializer's own copy of the timestamp, taken in the constructor, is what
                // gets written.
                json.put("timestamp", timestamp);
                json.put("items", array);
                // The whole text is built before the file is opened, so a JSON failure leaves any
                // existing file as it was.
                text = json.toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name in the app's files directory
            // rather than appending to it.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        /** Throws FileNotFoundException for a missing file, IOException for an unreadable one. */
        public void load(Context context, String filename) throws IOException {
            // A CANCELLED or FAILED state is kept as it is; only a PENDING serializer moves to
            // RUNNING.
            if (state == State.PENDING)
                state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                char[] buffer = new char[8192];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // A cancelled read returns before parsing, so no loaded field is set. Callers
                    // therefore check isCancelled before using the fields.
                    if (isCancelled())
                        return;
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // A missing items key throws JSONException, which becomes an IOException below.
                // The per-item optString calls instead accept missing text fields as null.
                JSONArray array = json.getJSONArray("items");
                items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    // A cancel here leaves items partly filled and the other fields unset.
                    if (isCancelled())
                        return;
                    JSONObject item = array.getJSONObject(i);
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.url = item.optString("url", null);
                    itemBuilder.title = item.optString("title", null);
                    itemBuilder.description = item.optString("description", null);
                    // The type is required: a missing key throws JSONException and an unknown name
                    // throws IllegalArgumentException. Both end as FAILED with an IOException.
                    itemBuilder.type = AudioItem.Type.valueOf(item.getString("type"));
                    items.add(itemBuilder.build());
                }
                // The header fields are parsed after the items, so a load that fails on an item
                // sets none of them.
                id = json.optString("id", null);
                title = json.optString("title", null);
                shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Read back as saved, with no check against the item count.
                currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}
