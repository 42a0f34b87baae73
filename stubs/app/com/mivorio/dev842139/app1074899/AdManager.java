/*
 * Both static ad calls have empty bodies.
 */
package com.mivorio.dev842139.app1074899;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service (shared/DESIGN.md decision 7): no ad service is rebuilt. The
 * screens hand it their contentAdLayout, which it leaves empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into the layout; the stand-in leaves the layout empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /**
     * Would drop the loaded ad so the next load fetches a new one; the stand-in holds none.
     */
    public static void resetAdState() {
    }
}
