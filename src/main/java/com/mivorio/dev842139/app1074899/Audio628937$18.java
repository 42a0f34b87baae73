package com.mivorio.dev842139.app1074899;

final class Audio628937$18
        implements Runnable {

    Audio628937$18(Audio628937 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    /**
     * Fallback with no lookup result. It does the same dialog swap as the listener, but artist,
     * album and year are always empty while title and description come from the item.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio628937.access$5300(this.audio);
        Audio628937.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio628937.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    final Audio628937 audio;
    final AudioItem item;

}
