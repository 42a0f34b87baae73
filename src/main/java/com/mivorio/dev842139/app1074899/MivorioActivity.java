/*
 * Drives the screens through the lifecycle in a fixed order. onCreate requests a title-less window
 * before super.onCreate, then sets the content and the action bar. onPostCreate runs after
 * onCreate: it derives the colours, tints the status bar when getHandleCustomWindowColor is true,
 * and schedules the ad load 500 ms later. onDestroy removes that pending call. onResume logs the
 * screen's type and title at verbose level.
 */
package com.mivorio.dev842139.app1074899;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * The base of the player screens. Its onCreate lays the screen out through the subclass's
 * setContentView() hook and puts the layout's toolbar (id toolbar) up as the action bar. Once the
 * screen is built it hands the toolbar's colours to onToolbarSwatchReady, then asks for the
 * delayed ad load. Up is offered only for a detail screen or a reachable parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final String TAG = "MivorioActivity";
    private static final long AD_LOAD_DELAY_MILLIS = 500L;

    /**
     * Created with the activity on the main thread, so it posts to the main looper. Keeping one
     * Runnable lets onDestroy remove exactly the pending ad load.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Checks whether a screen can reach one of the parent screens it names.
     */
    public static class ParentReachability {

        /**
         * True when one of the activity's parent class names is an activity of this app. The
         * style names the look the parent must share; every screen of this app has the one
         * look, so only the names are checked.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // Each non-empty name is resolved within this app's package. getActivityInfo throws
            // NameNotFoundException when no such activity is declared, and the first name that
            // resolves ends the search. A null array, or one holding only empty names, gives
            // false.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    if ((name != null) && (name.length() > 0)) {
                        try {
                            activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                            return true;
                        } catch (PackageManager.NameNotFoundException e) {
                            // Not part of this app; try the next name.
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the status bar takes the toolbar's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens this one may go up to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * True when the layout's toolbar serves as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen is built with the toolbar's background colour and its title text
     * colour; -1 stands for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
    }

    /**
     * Called on the main thread a moment after the screen is built, when an ad may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature can only be requested before the content is set, hence before
        // super.onCreate and setContentView().
        if (isToolbarEnabled()) {
            // The layout's toolbar replaces the theme's action bar.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // The cast expects the view with id toolbar to be an appcompat Toolbar.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A tap on the Up arrow shown here finishes the screen in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = -1;
        int titleColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain ColorDrawable background yields a colour. A gradient, an image or no
            // background leaves -1, so the status bar keeps its colour.
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
            }
            titleColor = ThemeUtils.primaryTextColor(toolbar.getContext());
        }
        // setStatusBarColor exists only from API 21, hence the level check.
        if (getHandleCustomWindowColor() && (color != -1) && (Build.VERSION.SDK_INT >= 21)) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, titleColor);
        // If the screen is destroyed within the delay, onDestroy removes this post and
        // onDelayedAdLoad never runs.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics are not part of this program; the hooks only give the screen's name.
        Log.v(TAG, getActivityTypeForAnalytics() + "/" + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the menu the screen has inflated. With tintIcons each item's icon takes the
     * toolbar's title colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                int color = ThemeUtils.primaryTextColor(toolbar.getContext());
                for (int i = 0; i < menu.size(); i++) {
                    Drawable icon = menu.getItem(i).getIcon();
                    if (icon != null) {
                        // mutate() gives this item its own drawable state, so the colour filter
                        // does not spread to other users of the same icon resource.
                        icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
        // The menu is finished by AppCompatActivity's own onCreateOptionsMenu, so the caller must
        // have inflated it beforehand.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home simply finishes, returning to whatever screen lies below in the back stack rather
        // than starting a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
