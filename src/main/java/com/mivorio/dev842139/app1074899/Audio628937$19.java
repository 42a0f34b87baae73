package com.mivorio.dev842139.app1074899;

import android.widget.Toast;

final class Audio628937$19
        implements Runnable {

    Audio628937$19(Audio628937 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio628937 audio;
}
