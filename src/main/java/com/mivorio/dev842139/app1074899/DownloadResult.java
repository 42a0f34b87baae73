/*
 * Holds the listener counts, stream status, bitrate and song title that MetadataTask.readStatus
 * parses into the package-visible fields.
 */
package com.mivorio.dev842139.app1074899;

/**
 * A stream's status as its SHOUTcast status page (/7.html) reports it. empty() is one shared
 * instance that callers compare by reference to mean "no status".
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String title) {
        // A null title is stored as empty, so getSongTitle never returns null.
        songTitle = title != null ? title : "";
    }
}
