/*
 * Broadcast receiver whose onReceive ignores every intent, so broadcasts to it have no effect.
 */
package com.mivorio.dev842139.app1074899;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
