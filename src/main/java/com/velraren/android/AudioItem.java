/*
 * A playable track passed between components through Parcel. Two items are equal when all seven
 * fields match, and hashCode covers the same fields. isRemote decides by url scheme whether
 * AudioService streams the track or opens it from assets. Builder fills in the same fields for
 * callers that assemble items step by step.
 */
package com.velraren.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: a bundled asset (url relative to the playlist folder) or a remote URL.
 */
public class AudioItem implements Parcelable {

    /**
     * What kind of source the url is; the track_types array holds these names.
     */
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String url;
    public String description;
    public Type type;

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The fields are read in exactly the order writeToParcel writes them, so changing one
            // order means changing the other.
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            String type = in.readString();
            // The type travels as its constant name, and a null type stays null on both sides.
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * An item with no fields set.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Null-safe value comparison.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return ObjectUtils.areEqual(a, b);
    }

    /**
     * The url without its query string, e.g. "http://h/a.mp3?x=1" gives "http://h/a.mp3".
     */
    public static String stripQuery(String url) {
        // Only the first '?' counts: "a.mp3?x=1?y" gives "a.mp3", and a url with no '?' comes back
        // unchanged.
        int query = url.indexOf('?');
        return query >= 0 ? url.substring(0, query) : url;
    }

    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isAsset() {
        return !isRemote();
    }

    public boolean shouldShareUrl() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // The type is compared with == because each enum constant is a single instance.
        return ObjectUtils.areEqual(title, other.title) && ObjectUtils.areEqual(album, other.album) &&
            ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(year, other.year) &&
            ObjectUtils.areEqual(url, other.url) && ObjectUtils.areEqual(description, other.description) &&
            type == other.type;
    }

    @Override
    public int hashCode() {
        // The hash covers the same seven fields that equals compares, so equal items always get
        // equal hashes.
        return Arrays.hashCode(new Object[]{title, album, artist, year, url, description, type});
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(type != null ? type.name() : null);
    }

    /**
     * Collects the fields of a new item.
     */
    public static class Builder {
        public String url;
        public String title;
        public String description;
        public Type type;
        public String album;
        public String artist;
        public String year;

        /**
         * Each call makes a new item, so one builder can produce several independent items.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            item.type = type;
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }
    }
}
