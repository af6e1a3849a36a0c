/*
 * Textures a three-quad mesh with a solid green 4×4 bitmap, where quad i covers x from 10i to
 * 10i+10 on a 30×10 target. drawMeshRange with arguments 1, 1 must fill only the middle quad,
 * while drawMesh with count 3 must fill all three.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J60: textured quads drawn with drawVertices; a range from a later quad draws that quad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeshUtilsTest {

    @Test
    public void rangeFromOffsetDrawsItsOwnQuads() {
        Bitmap texture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        texture.eraseColor(Color.GREEN);
        Paint paint = MeshUtils.createBitmapPaint(texture);
        MeshUtils.Mesh mesh = new MeshUtils.Mesh(3);
        mesh.setAllQuads(0, 0, 4, 4);
        for (int i = 0; i < 3; i++) {
            mesh.setQuad(i, i * 10, 0, i * 10 + 10, 10);
            mesh.setColor(i, Color.WHITE);
        }
        Bitmap out = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        MeshUtils.drawMeshRange(new Canvas(out), mesh, 1, 1, paint);
        // x = 5, 15 and 25 fall in quads 0, 1 and 2; a new bitmap starts fully transparent, so
        // undrawn quads read back as 0.
        assertEquals(0, out.getPixel(5, 5));
        assertEquals(Color.GREEN, out.getPixel(15, 5));
        assertEquals(0, out.getPixel(25, 5));

        Bitmap all = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        MeshUtils.drawMesh(new Canvas(all), mesh, 3, paint);
        assertEquals(Color.GREEN, all.getPixel(5, 5));
        assertEquals(Color.GREEN, all.getPixel(25, 5));
    }
}
