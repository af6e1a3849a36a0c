package ninepatch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Builds the binary chunk that android.graphics.NinePatch reads (one stretch area per axis). */
public final class NinePatchChunk {

    private static final int NO_COLOR = 0x00000001;

    private NinePatchChunk() {
    }

    /**
     * @param xStart first stretchable column, xEnd one past the last
     * @param yStart first stretchable row, yEnd one past the last
     * @param colors number of region colour entries (all "no colour")
     */
    public static ByteBuffer create(int xStart, int xEnd, int yStart, int yEnd,
                                    int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, int colors) {
        ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * 4 + 4 * colors).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);              // wasDeserialized
        buffer.put((byte) 2);              // numXDivs
        buffer.put((byte) 2);              // numYDivs
        buffer.put((byte) colors);         // numColors
        buffer.putInt(0);                  // xDivs offset (skipped)
        buffer.putInt(0);                  // yDivs offset (skipped)
        buffer.putInt(paddingLeft);
        buffer.putInt(paddingRight);
        buffer.putInt(paddingTop);
        buffer.putInt(paddingBottom);
        buffer.putInt(0);                  // colors offset (skipped)
        buffer.putInt(xStart);
        buffer.putInt(xEnd);
        buffer.putInt(yStart);
        buffer.putInt(yEnd);
        for (int i = 0; i < colors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer;
    }
}
