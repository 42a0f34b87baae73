/*
 * Fetches a remote file's title, album, artist and year off the main thread through readTags.
 */
package com.mivorio.dev842139.app1074899;

/** Reads the tags of a remote file by its URL. */
final class MetaResourceTask extends MetadataTask<String> {
    MetaResourceTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    Object read(String source) {
        return readTags(source);
    }
}
