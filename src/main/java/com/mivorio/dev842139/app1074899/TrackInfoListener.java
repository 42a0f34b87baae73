package com.mivorio.dev842139.app1074899;

final class TrackInfoListener implements OnTrackInfoListener {
    final Audio628940 owner;
    final AudioItem item;

    TrackInfoListener(Audio628940 inParent, AudioItem inItem) {
        owner = inParent;
        item = inItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
   		owner.removeDialog(3);
   		owner.closeTrackInfoDownloader();
   		owner.infoTitle = item.title;
   		
   		if (trackInfo != null) {
	   		owner.infoArtist = trackInfo.artist;
	   		owner.infoAlbum = trackInfo.album;
	   		owner.infoYear = trackInfo.year;
        }
        else {
	   		owner.infoArtist = "";
	   		owner.infoAlbum = "";
	   		owner.infoYear = "";
        }
        
   		owner.infoShoutcast = "";
   		owner.infoDescription = item.description;
   		owner.updateTrackInfoURIs();
   		// Set only after all info fields are filled and URIs updated.
   		owner.showingTrackInfo = true;
   		owner.showAds();
   		owner.showDialog(2);
    }
}
