/*
 * A MetadataTask that reads tags from a URL through readTags and reports to an AsyncDelegate.
 */
package com.mivorio.dev842139.app1074899;

/** Reads the tags of a remote file by its URL. */
final class StreamMetadataTask extends MetadataTask<String> {
    StreamMetadataTask(AsyncDelegate callback) {
        super(callback);
    }

    @Override
    Object read(String source) {
        return readTags(source);
    }
}
