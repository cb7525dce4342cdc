/*
 * Immutable value built only by parse or as the shared EMPTY instance. parse strips the HTML,
 * splits at most seven fields and falls back to EMPTY on any malformed input, so callers never get
 * null.
 */
package com.velraren.android;

import android.text.Html;

/**
 * A live stream's status as its SHOUTCAST v1 server reports it on the "7.html" page.
 */
public class StreamInfo {

    /**
     * All counts zero; empty() returns this same object each time.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source feeds the stream, else 0. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no info"; callers compare with it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page, e.g. {@code <html><body>3,1,10,100,2,128,Song, with comma</body></html>}:
     * currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate and the
     * song title, which may itself hold commas. Anything else gives {@link #empty()}.
     */
    static StreamInfo parse(String page) {
        // fromHtml removes the tags, trim drops surrounding whitespace, and limit 7 keeps later
        // commas in the title: "3,1,10,100,2,128,Song, with comma" gives fields[6] = "Song, with
        // comma".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // A page with fewer than six commas, such as an error page, gives EMPTY.
        if (fields.length < 7)
            return EMPTY;
        try {
            // The numbers are trimmed, so "3, 1" parses, but the title is kept as split, including
            // a space that follows its comma.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        }
        catch (NumberFormatException e) {
            // Reached when any of the first six fields is not an int, including a number too large
            // for int.
            return EMPTY;
        }
    }
}
