package com.mivorio.dev842139.app1074899;

final class Audio628942$17 implements OnTrackInfoListener {
	private final Audio628942 activity;
	private final AudioItem item;
	Audio628942$17(Audio628942 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// dismiss the track info progress dialog
		activity.removeDialog(3);
		// The request is cancelled once a result arrives, so a late reply cannot reopen the
		// dialog.
		activity.cancelTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// A null result blanks artist, album and year so values from an earlier track are not
			// shown.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		// Set before refreshControls so the controls reflect the open track info dialog.
		activity.showingTrackInfo = true;
		activity.refreshControls();
		// show the track info dialog
		activity.showDialog(2);
	}
}
