package com.mivorio.dev842139.app1074899;

final class Audio628942$18 implements Runnable {
	private final Audio628942 activity;
	private final AudioItem item;
	Audio628942$18(Audio628942 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		// dismiss the track info progress dialog
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.refreshControls();
		// Fallback without a lookup result: only the item's title and description are shown, and
		// the other fields are blanked.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		// show the track info dialog
		activity.showDialog(2);
	}
}
