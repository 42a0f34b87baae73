/*
 * Hands a stream URL to MetadataTask.readStatus; the two constructors take either kind of
 * callback.
 */
package com.mivorio.dev842139.app1074899;

/** Reads a live stream's status page into a DownloadResult. */
final class ShoutcastMetadataTask extends MetadataTask<String> {
    ShoutcastMetadataTask(AsyncDelegate callback) {
        super(callback);
    }

    ShoutcastMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    Object read(String source) {
        return readStatus(source);
    }
}
