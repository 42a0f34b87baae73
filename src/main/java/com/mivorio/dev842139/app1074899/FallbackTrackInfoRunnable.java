package com.mivorio.dev842139.app1074899;

final class FallbackTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio628940 owner;

    FallbackTrackInfoRunnable(Audio628940 inParent, AudioItem inItem) {
        owner = inParent;
        item = inItem;
    }

    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.closeTrackInfoDownloader();
		owner.showAds();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoURIs();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
