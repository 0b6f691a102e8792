/*
 * Builds the launcher activity, then measures and lays out its window's decor view at a fixed 480
 * by 800. It walks the view tree to print the visible texts, then draws the same tree into a
 * bitmap of that size and writes it as a PNG. Native graphics mode makes the drawing produce real
 * pixels.
 */
package com.vp.alarmClockPlusV2;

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

import java.io.FileOutputStream;

/**
 * Starts the app's launcher in Robolectric as Android would, prints the texts on its screen and
 * saves a screenshot as target/AlarmClock.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(AlarmClock.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Exact measure specs force the decor view to 480 by 800 whatever the configured screen.
        // Layout must follow measure, and the bitmap uses the same size so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen texts:");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target directory is absent.
        // Try-with-resources closes the stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream("target/AlarmClock.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/AlarmClock.png");
    }

    private static void printTexts(View view) {
        // Only text views that are shown and non-empty are printed. The recursion is depth-first,
        // so texts appear in view-tree order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
