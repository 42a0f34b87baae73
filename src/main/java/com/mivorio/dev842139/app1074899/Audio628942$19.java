package com.mivorio.dev842139.app1074899;

import android.widget.Toast;

final class Audio628942$19 implements Runnable {
	private final Audio628942 activity;
	Audio628942$19(Audio628942 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// dismiss the track info progress dialog
		activity.removeDialog(3);
		// Only the progress dialog is closed; the track info fields and showingTrackInfo are left
		// unchanged.
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
