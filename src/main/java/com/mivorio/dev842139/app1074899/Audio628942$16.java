package com.mivorio.dev842139.app1074899;

final class Audio628942$16 implements DownloadTask.DownloadCallback {
	private final Audio628942 activity;
	private final AudioItem item;
	Audio628942$16(Audio628942 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onDownloadFinished(DownloadResult downloadResult) {
		// The download result is handed back with the item it belongs to.
		activity.handleDownloadResult(item, downloadResult);
	}

	@Override
	public final void onHtml(String html, int htmlSource) {
		// Only sources -3 and -1 keep the HTML as lastBadHtml; other sources are ignored.
		switch (htmlSource) {
			case -3:
			case -1:
    			activity.lastBadHtml = html;
    			break;
		}
	}
}
