package com.mivorio.dev842139.app1074899;

final class Audio628931$16
        implements Downloader.DownloadCallback {

    Audio628931$16(Audio628931 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        Audio628931.access$3300(this.audio, this.item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. Other error codes are
        // ignored.
        if(i == -3 || i == -1)
            this.audio.lastBadHtml = s;
    }

    final Audio628931 audio;
    final AudioItem item;

}
