/*
 * Stores quads in flat arrays and draws them with Canvas.drawVertices through a bitmap-shader
 * paint. A Mesh allocates, per quad, four positions, four texture coordinates, four colors and six
 * indices. Callers fill quads with setQuad, setTextureQuad and setColor, then draw all or part of
 * the mesh with drawMesh or drawMeshRange. createBitmapPaint supplies the paint, and texture
 * coordinates are in the shader's space, which is bitmap pixels.
 */
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;

public abstract class MeshUtils {
    public static class Mesh {
        /**
         * Counts quads, not vertices: each quad takes 8 floats of position, 8 of texture
         * coordinates, 4 colors and 6 indices.
         */
        public final int vertexCount;
        protected final float[] vertices;
        protected final float[] textureCoords;
        protected final short[] indices;
        protected final int[] colors;

        public Mesh(int vertexCount) {
            this.vertexCount = vertexCount;
            this.vertices = new float[vertexCount * 8];
            this.textureCoords = new float[vertexCount * 8];
            // Indices are shorts, so corner numbers stay positive only up to 8192 quads (4 * 8191
            // + 3 = 32767).
            this.indices = new short[vertexCount * 6];
            this.colors = new int[vertexCount * 4];
            // Two triangles per quad: (0, 1, 2) and (2, 3, 0).
            for (short i = 0; i < vertexCount; i++) {
                int vi = i * 6;
                int di = i * 4;
                this.indices[vi] = (short) di;
                this.indices[vi + 1] = (short) (di + 1);
                this.indices[vi + 2] = (short) (di + 2);
                this.indices[vi + 3] = (short) (di + 2);
                this.indices[vi + 4] = (short) (di + 3);
                this.indices[vi + 5] = (short) di;
            }
        }

        private static void writeQuad(float[] dst, int index, float left, float top, float right, float bottom) {
            // Writes the corners in the order top-left, top-right, bottom-right, bottom-left,
            // which the triangle indices expect.
            int base = index * 8;
            dst[base] = left;
            dst[base + 1] = top;
            dst[base + 2] = right;
            dst[base + 3] = top;
            dst[base + 4] = right;
            dst[base + 5] = bottom;
            dst[base + 6] = left;
            dst[base + 7] = bottom;
        }

        public void setAllQuads(float left, float top, float right, float bottom) {
            // Sets only the texture coordinates of every quad; positions and colors are left as
            // they are.
            for (int i = 0; i < this.vertexCount; i++) {
                setTextureQuad(i, left, top, right, bottom);
            }
        }

        public void setColor(int index, int color) {
            // All four corners of the quad get the same color.
            int base = index * 4;
            this.colors[base] = color;
            this.colors[base + 1] = color;
            this.colors[base + 2] = color;
            this.colors[base + 3] = color;
        }

        public void setTextureQuad(int index, float left, float top, float right, float bottom) {
            writeQuad(this.textureCoords, index, left, top, right, bottom);
        }

        public void setQuad(int index, float left, float top, float right, float bottom) {
            writeQuad(this.vertices, index, left, top, right, bottom);
        }
    }

    /**
     * Draws quads 0 to vertexCount - 1.
     */
    public static void drawMesh(Canvas canvas, Mesh mesh, int vertexCount, Paint shaderPaint) {
        drawMeshRange(canvas, mesh, vertexCount, 0, shaderPaint);
    }

    public static void drawMeshRange(Canvas canvas, Mesh mesh, int vertexCount, int offset, Paint shaderPaint) {
        // Draws vertexCount quads from quad offset on. The indices are absolute, so the vertices
        // are passed from the first one and only the indices start at the offset.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, (offset + vertexCount) * 8, mesh.vertices, 0, mesh.textureCoords, 0, mesh.colors, 0, mesh.indices, offset * 6, vertexCount * 6, shaderPaint);
    }

    public static boolean isAndroidQOrLater() {
        // API level 29 is Android 10 (Q).
        return Build.VERSION.SDK_INT >= 29;
    }

    public static Paint createBitmapPaint(Bitmap bitmap) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // setFilterMode exists only from API 33; on older releases setFilterBitmap below is what
        // enables filtering.
        if (Build.VERSION.SDK_INT >= 33) {
            shader.setFilterMode(BitmapShader.FILTER_MODE_LINEAR);
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(shader);
        p.setFilterBitmap(true);
        return p;
    }
}
