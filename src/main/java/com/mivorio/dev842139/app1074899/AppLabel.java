/*
 * Resolves the application's display label in two steps: first the string resource id from the
 * application info, then its text, or the package manager's label when there is no resource.
 */
package com.mivorio.dev842139.app1074899;

import android.content.Context;

/**
 * The app's label, used where a share text has no track to name.
 */
final class AppLabel {

    private AppLabel() {
    }

    /**
     * The string resource of the application label, or 0 when the label is not a resource.
     */
    static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label text for the id from getResId. With 0 the label the package manager reports.
     */
    static CharSequence getText(Context context, int resId) {
        if (resId != 0) {
            return context.getText(resId);
        }
        // A label given as plain text in the manifest has labelRes 0, so only the package manager
        // can report it.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }
}
