/*
 * A single-method listener through which metadata tasks hand a result, or null, back to their
 * caller.
 */
package com.mivorio.dev842139.app1074899;

/**
 * Receives a metadata task's result on the main thread: a DownloadResult from a stream status
 * task, the tags {title, album, artist, year} as a String[] from a tag task, or null on failure.
 */
interface AsyncDelegate {
    void taskComplete(Object object);
}
