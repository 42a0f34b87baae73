/*
 * Reads the stream type the listener chose.
 */
package com.mivorio.dev842139.app1074899;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's stored playback choices, kept in the default shared preferences.
 */
final class PodcastPreferences {

    static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    /**
     * The stored StreamType name, STREAM when none is stored.
     */
    static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that is no longer a StreamType
        // constant.
        return StreamType.valueOf(name);
    }
}
