/*
 * Boots LaunchActivity under Robolectric with native graphics and checks that it publishes itself
 * as LaunchActivity.instance. It then lays out and draws the whole window into a 1080×1920 bitmap,
 * which it can optionally save as a PNG.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** J1: the host creates and resumes LaunchActivity; with -Dscreenshot=FILE its first screen is written as a PNG. */
    @Test
    public void launchActivityStartsAndDraws() throws Exception {
        // setup() drives create, start and resume, so the window is inspected only once the
        // activity is resumed.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        assertSame(activity, LaunchActivity.instance);
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at a fixed EXACTLY size, so drawing does
        // not depend on a real display.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        assertNotNull(bitmap);
        // When the property is unset or empty, no file is written and the test only proves that
        // drawing completes without throwing.
        String out = System.getProperty("screenshot");
        if (out != null && !out.isEmpty()) {
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
        }
    }
}
