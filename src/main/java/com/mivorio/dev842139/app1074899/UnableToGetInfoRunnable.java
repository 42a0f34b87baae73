package com.mivorio.dev842139.app1074899;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio628940 owner;

    UnableToGetInfoRunnable(Audio628940 inParent) {
        owner = inParent;
    }


    @Override
    public final void run() {
		owner.removeDialog(3);
   		Toast.makeText(owner, 
   						R.string.unable_to_get_track_info,
   						Toast.LENGTH_LONG).show();
    }
}
