package com.mivorio.dev842139.app1074899;

// DOWNLOAD TO GET TRACK INFO ------------------------------------------------------

final class TrackInfoDownloadCallback implements Downloader.DownloadCallback {
    final AudioItem item;
    final Audio628940 owner;
    
    TrackInfoDownloadCallback(Audio628940 inParent, AudioItem inItem) {
        owner = inParent;
        item = inItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        owner.trackInfoLoaded(item, result);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL in failedDownloadUrl. Other errors are ignored here.
        if (errorCode == -3 ||
            errorCode == -1) {
            owner.failedDownloadUrl = url;
        }
    }

}
