/*
 * Answers whether a network is usable and of what kind, from the active NetworkInfo. isConnected
 * and isWifiOrEthernetConnected go through activeNetwork(), and isMobileDownloadAllowed builds on
 * isConnected before asking about metering and Data Saver.
 */
package com.mivorio.dev842139.app1074899;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network checks for the cache. appContext is set by AudioCacheService.onCreate; the screens
 * call these only while the cache service is bound, and before that every check gives false.
 */
public final class ConnectivityUtil {

    static volatile Context appContext;

    private ConnectivityUtil() {
    }

    private static NetworkInfo activeNetwork() {
        // The volatile field is read once, so the null check and the lookup see the same context.
        Context context = appContext;
        NetworkInfo info = null;

        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (manager != null) {
                info = manager.getActiveNetworkInfo();
            }
        }

        // A network that exists but is still connecting counts as none, so every caller sees only
        // connected networks.
        return (info != null && info.isConnected()) ? info : null;
    }

    public static boolean isConnected() {
        return activeNetwork() != null;
    }

    public static boolean isWifiOrEthernetConnected() {
        NetworkInfo info = activeNetwork();
        return info != null
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Connected, and on a metered (mobile) network only while Data Saver does not restrict this
     * app's background data.
     */
    public static boolean isMobileDownloadAllowed() {
        if (!isConnected()) {
            return false;
        }

        // Below Android N, Data Saver is not asked, so any connected network allows the download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (manager.isActiveNetworkMetered()) {
                // WHITELISTED and DISABLED both allow a metered download; only ENABLED refuses it.
                return manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
            }
        }

        return true;
    }
}
