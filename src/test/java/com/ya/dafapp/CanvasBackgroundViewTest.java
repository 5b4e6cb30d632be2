/*
 * Checks, with Robolectric's native graphics mode so that drawing gives real pixels, that
 * CanvasBackgroundView fills itself black only while its style is 0 and leaves the canvas
 * transparent otherwise.
 */
package com.ya.dafapp;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasBackgroundViewTest {

    @Test
    public void paintsBlackOnlyWhileStyleIsZero() {
        CanvasBackgroundView view = new CanvasBackgroundView(RuntimeEnvironment.getApplication());
        // The view has no size until it is laid out, and 20x20 matches the bitmap in centerPixel,
        // so pixel (10, 10) falls inside what was drawn.
        view.layout(0, 0, 20, 20);
        assertEquals(Color.BLACK, centerPixel(view));
        view.setStyle(1);
        assertEquals(Color.TRANSPARENT, centerPixel(view));
        // A second draw at style 1 must stay transparent too.
        assertEquals(Color.TRANSPARENT, centerPixel(view));
        view.setStyle(0);
        assertEquals(Color.BLACK, centerPixel(view));
    }

    private static int centerPixel(CanvasBackgroundView view) {
        // Each call draws onto a fresh bitmap, so no pixel carries over from an earlier draw.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(10, 10);
    }
}
