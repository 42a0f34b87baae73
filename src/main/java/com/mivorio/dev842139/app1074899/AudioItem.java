/*
 * Keeps a playlist track as plain mutable fields, with two encodings that must stay in step with
 * the constructor: a JSON object (toJson and fromJson) and a Parcel (writeToParcel and CREATOR).
 * Both store the type by its enum name, so a null type stays null. Whether two items are the same
 * track is decided by matches, which compares uri, type and title but not description or tags. An
 * item reread with fresh tags therefore still matches the one the player holds.
 */
package com.mivorio.dev842139.app1074899;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: its title, description and uri (an asset file name, relative to the
 * playlist's folder, or an http(s) URL), its track type and the tags a player may fill in.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the *_track_types arrays (lower case there).
     */
    public enum TrackType {
        /** A file in assets/&lt;folder&gt;/. */
        ASSET,
        /** A remote audio file: downloadable and cacheable. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A remote M3U list, expanded into its entries. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            // Trims and upper-cases with Locale.US, so " stream" becomes STREAM whatever the
            // device's locale; an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The item that stands for "no track": it matches no real track.
     */
    public static AudioItem empty() {
        // All fields are null, so two empty items match each other, since TextUtils.equals counts
        // two nulls as equal, but an empty item matches no item with a uri or type.
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /**
     * True when the uri is an http(s) URL a listener can open elsewhere.
     */
    public boolean isShareableUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: equal uri, type and title.
     */
    public boolean matches(AudioItem other) {
        // Example: two ASSET items with uri "a.mp3" and title "A" match even when their artists
        // differ; a title "a" on one of them makes them differ.
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type
                && TextUtils.equals(title, other.title);
    }

    /**
     * Null-safe matches: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null field is put as null, which org.json treats as removing the key, so the object
        // simply lacks it.
        json.put("title", title);
        json.put("description", description);
        json.put("uri", uri);
        json.put("type", type != null ? type.name() : null);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        return json;
    }

    static AudioItem fromJson(JSONObject json) {
        String type = Playlist.optString(json, "type");
        // Unlike fromName, this takes only the exact enum name that toJson wrote; any other value
        // throws IllegalArgumentException.
        AudioItem item = new AudioItem(Playlist.optString(json, "title"), Playlist.optString(json, "description"),
                Playlist.optString(json, "uri"), type != null ? TrackType.valueOf(type) : null);
        item.artist = Playlist.optString(json, "artist");
        item.album = Playlist.optString(json, "album");
        item.year = Playlist.optString(json, "year");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The seven strings go out in this order and createFromParcel reads them back in the same
        // order; adding a field means changing both.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type != null ? type.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(title, description, uri, type != null ? TrackType.valueOf(type) : null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
