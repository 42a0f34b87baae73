/*
 * Builds the activity through setup, then runs the services it asked for during start-up, so their
 * work has run before the views are read. It then measures and lays out the decor view at its
 * current size, prints every visible non-empty text in tree order, and draws the view into an ARGB
 * bitmap that is saved as a PNG file.
 */
package com.mivorio.dev842139.app1074899;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the screen named by -Dscreen (default Audio628937) under
 * Robolectric with ScreenHost as its host, prints its visible texts and saves a screenshot as
 * target/<screen>.png. Not a test: its name keeps it out of the default test run.
 * Run: mvn -B -q test -Dtest=ScreenRunner -Dscreen=Audio628937
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunner {

    @Test
    public void start() throws Exception {
        // Falls back to Audio628937 when -Dscreen is not given.
        String screen = System.getProperty("screen", "Audio628937");
        ScreenHost host = new ScreenHost();
        // The screen must be an Activity class in this test's package, for example
        // com.mivorio.dev842139.app1074899.Audio628937.
        Activity activity = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class))
                .setup().get();
        host.runStartedServices();
        View root = activity.getWindow().getDecorView();
        // Measures exactly at the size the window already has and then lays out, so the drawing
        // matches what is printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("Screen " + screen + ": " + activity.getTitle());
        printTexts(root);
        // createBitmap rejects a zero width or height, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File shot = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getPath());
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if ((text != null) && (text.length() > 0)) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so texts print in the order of the view tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
