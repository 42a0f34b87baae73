/*
 * Reads asset tags the same way as AssetMetadataTask, but is built only with a MetadataCallback;
 * read delegates to the inherited readTags.
 */
package com.mivorio.dev842139.app1074899;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset. */
final class AssetMp3MetaTask extends MetadataTask<AssetFileDescriptor> {
    AssetMp3MetaTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    Object read(AssetFileDescriptor source) {
        return readTags(source);
    }
}
