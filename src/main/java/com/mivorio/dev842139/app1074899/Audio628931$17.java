package com.mivorio.dev842139.app1074899;

final class Audio628931$17
        implements OnTrackInfoListener {

    Audio628931$17(Audio628931 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    /**
     * Closes dialog 3, fills the trackInfo fields and opens dialog 2. A null result leaves artist,
     * album and year as empty strings, never null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.audio.removeDialog(3);
        Audio628931.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if(trackinfo != null) {
            this.audio.trackInfoArtist = trackinfo.artist;
            this.audio.trackInfoAlbum = trackinfo.album;
            this.audio.trackInfoYear = trackinfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio628931.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio628931.access$5500(this.audio);
        this.audio.showDialog(2);
    }

    final Audio628931 audio;
    final AudioItem item;

}
