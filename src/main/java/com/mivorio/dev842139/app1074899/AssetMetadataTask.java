/*
 * Ties the generic tag-reading task to asset file descriptors: each constructor hands its listener
 * to MetadataTask, and read passes the descriptor to the inherited readTags.
 */
package com.mivorio.dev842139.app1074899;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset. */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    AssetMetadataTask(AsyncDelegate callback) {
        super(callback);
    }

    AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    Object read(AssetFileDescriptor source) {
        return readTags(source);
    }
}
