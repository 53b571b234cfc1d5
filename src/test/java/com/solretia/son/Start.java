/*
 * Draws one screen of the app as a picture instead of asserting anything. The activity class is
 * looked up by name, brought up by Robolectric, and the started services are given time through
 * ServiceHost before the view tree is measured, drawn into a bitmap and saved as PNG. After that,
 * the title and the text of every visible TextView are printed in tree order.
 */
package com.solretia.son;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the screen named by -Dscreen (e.g. Audio629454) in Robolectric, with the app's
 * services (ServiceHost), takes it to resumed, writes target/screen-NAME.png and prints the texts
 * on screen. Not part of the plain test run (surefire excludes it); run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio629454");
        // An unknown name throws ClassNotFoundException and ends the run; the cast to an Activity
        // class is not checked at this point.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName("com.solretia.son." + name);
        ServiceHost services = new ServiceHost();
        // setup() runs create, start, postCreate, resume and visible in turn, so onResume has run
        // when get() returns.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // The services the screen starts (its playlist manager, the player) do their work.
        services.run(3000);
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 480 by 800 whatever its content asks for, so the
        // layout matches the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Maven sets basedir to the project folder; elsewhere the file lands under the working
        // directory, for example target/screen-Audio629454.png.
        File png = new File(System.getProperty("basedir", "."), "target/screen-" + name + ".png");
        // Creates target if needed; the result is not checked, and a failure then shows up when
        // the stream is opened.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + " (" + activity.getTitle() + "), picture: " + png);
        printTexts(root);
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE ends the walk for its whole subtree,
     * so texts inside hidden or gone groups are never printed. Empty texts are skipped, and each
     * printed line is indented by two spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
