/*
 * Fetches a stream host's status page off the main thread through readStatus, giving a
 * DownloadResult or null.
 */
package com.mivorio.dev842139.app1074899;

/** Reads a live stream's status page into a DownloadResult. */
final class MetaShoutcastTask extends MetadataTask<String> {
    MetaShoutcastTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    Object read(String source) {
        return readStatus(source);
    }
}
