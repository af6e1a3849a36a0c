/*
 * Runs the started app under Robolectric with native graphics and checks a widget carried by a bot
 * message. Before each test the activity is built, the bot's chat is pushed, and the main looper
 * is stepped until a ChatMessageCell with widget media appears. The EmbedWidget is then taken from
 * WidgetCache by the URL in the message's first rich block and waited on until its frame shows
 * "Tap to count". Tests read the frame's text lines and the bot's record on the in-process
 * ApiServer, change that record, send taps, and wait for both sides to agree.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.HardwareRenderer;
import android.graphics.PixelFormat;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.ChatFragment;
import org.telegram.ui.LaunchActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

import apistub.ApiServer;

/** Widgets in messages (J32-J34) on the started app, with Tally Bot's widget from data/twidget.json. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    /**
     * User id of the bot whose chat the tests open; userPeer wraps it so serverWidget reads this
     * bot's record.
     */
    private static final long TALLY_BOT = 1301;

    /**
     * Both fields are set in openChatWithWidget; cell is assigned inside the waitFor lambda there
     * as a side effect of the search.
     */
    private ChatMessageCell cell;
    private EmbedWidget widget;

    /**
     * Each round advances the paused main looper by 16 ms of fake time, then sleeps 20 ms of real
     * time so work on other threads can progress. After at most 600 rounds the condition is
     * asserted once more, so a timeout fails the test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first search for the first widget cell. A ChatMessageCell without widget media returns
     * null without its children being searched; a view that is neither a cell nor a ViewGroup
     * skips the loop and gives null.
     */
    static ChatMessageCell findWidgetCell(View view) {
        if (view instanceof ChatMessageCell) {
            MessageObject message = ((ChatMessageCell) view).getMessageObject();
            return message != null && message.messageOwner.media instanceof TLRPC.TL_messageMediaWidget ? (ChatMessageCell) view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ChatMessageCell found = findWidgetCell(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view drawn as the screen shows it: on a hardware canvas, read back. */
    static Bitmap render(View view) {
        int width = view.getWidth(), height = view.getHeight();
        // The node is recorded at the view's current size, so a view not yet laid out gives a
        // zero-sized capture.
        RenderNode node = new RenderNode("test");
        node.setPosition(0, 0, width, height);
        RecordingCanvas canvas = node.beginRecording();
        view.draw(canvas);
        node.endRecording();
        return renderNode(node, width, height);
    }

    static Bitmap renderNode(RenderNode node, int width, int height) {
        // One buffer is enough because exactly one frame is drawn and read.
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1,
                HardwareBuffer.USAGE_CPU_READ_OFTEN | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
        HardwareRenderer renderer = new HardwareRenderer();
        renderer.setSurface(reader.getSurface());
        renderer.setContentRoot(node);
        // Waiting for present makes sure the frame has reached the reader before acquireNextImage
        // is called.
        renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
        Image image = reader.acquireNextImage();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // The width comes from the row stride, not the view, so padded rows line up with the
        // buffer that copyPixelsFromBuffer reads: a row stride of 448 bytes at 4 bytes per pixel
        // gives 112 columns for a 100-pixel-wide view, the extra columns holding padding.
        Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        // The image is closed only after the copy, since the buffer belongs to it.
        image.close();
        renderer.destroy();
        reader.close();
        return bitmap;
    }

    /**
     * Compares the whole ARGB value, so a blended edge pixel of a near colour does not count;
     * returns at the first match, scanning row by row.
     */
    static boolean containsColor(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text of the widget's current frame, line by line (its selectable text). */
    static ArrayList<String> frameText(EmbedWidget widget) {
        ArrayList<String> lines = new ArrayList<>();
        WidgetHost.RenderedFrame frame = widget.getActiveResult();
        // Before the first frame there is no result, so the list is empty and contains checks in
        // waitFor just keep polling.
        if (frame != null && frame.layoutData != null) {
            for (EmbedWidgetLayoutData.EmbedWidgetLine line : frame.layoutData.lines) {
                lines.add(line.getLayout().getText().toString());
            }
        }
        return lines;
    }

    static JSONObject serverWidget() throws Exception {
        // The tests put fields into the object this returns and expect later server answers to
        // follow them.
        return apistub.handlers.TLRPC_TL_messages_getWidgetPublicData.widgetOf(ApiServer.getInstance(), userPeer(), 2);
    }

    static TLRPC.InputPeer userPeer() {
        TLRPC.TL_inputPeerUser peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = TALLY_BOT;
        return peer;
    }

    static int boardTaps() throws Exception {
        // public_data is itself a JSON string inside the record, so it is parsed a second time to
        // read taps.
        return new JSONObject(serverWidget().getString("public_data")).getInt("taps");
    }

    int shownTaps() {
        // The first line of the frame must be a bare number; any other text throws
        // NumberFormatException.
        return Integer.parseInt(frameText(widget).get(0));
    }

    void tap() {
        // Down and up at the same point in the cell, with the up 40 ms later in event time; only
        // the down must be consumed.
        long now = SystemClock.uptimeMillis();
        assertTrue(cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 62, 56, 0)));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 62, 56, 0));
    }

    /** Opens Tally Bot's chat and waits for the widget's frame. */
    @Before
    public void openChatWithWidget() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity.instance.presentFragment(ChatFragment.of(TALLY_BOT));
        waitFor(() -> (cell = findWidgetCell(LaunchActivity.instance.getWindow().getDecorView())) != null);
        // The cast assumes the first block is an embed; any other block throws ClassCastException.
        TL_iv.pageBlockEmbed embed = (TL_iv.pageBlockEmbed) cell.getMessageObject().messageOwner.rich_message.blocks.get(0);
        widget = WidgetCache.getWebView(embed.url);
        assertNotNull(widget);
        waitFor(() -> frameText(widget).contains("Tap to count"));
    }

    /** J32: the frame the widget's script renders in the sandbox is drawn in the message cell. */
    @Test
    public void widgetFrameIsDrawnInTheMessageCell() throws Exception {
        assertEquals(96, widget.getContentHeight());
        assertNotNull("a running widget keeps the address it was started with", widget.getCurrentUrl());
        // BooleanSupplier cannot throw checked exceptions, so a failure reading the board is
        // rethrown as AssertionError.
        waitFor(() -> {
            try {
                return frameText(widget).contains("Everyone: " + boardTaps());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The cell must be at least the widget's content height (96) before it is drawn, or the
        // capture would cut the frame off.
        waitFor(() -> cell.getHeight() >= 96);
        Bitmap bitmap = render(cell);
        JSONObject theme = new JSONObject(ThemeParamsJson.buildThemeParams(cell.getResourcesProvider(), false)).getJSONObject("params");
        // the widget's round button, in the theme's button colour
        assertTrue(containsColor(bitmap, Color.parseColor(theme.getString("button_color"))));

        // a small payload that inflates to megabytes gives no script, as a broken one
        Method decompress = WidgetCache.class.getDeclaredMethod("decompressPayload", byte[].class);
        // decompressPayload is private, so it is reached by reflection.
        decompress.setAccessible(true);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate data before toByteArray reads it; 8 MiB of zeros
        // packs into a small payload.
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
            out.write(new byte[8 * 1024 * 1024]);
        }
        assertTrue(decompress.invoke(null, (Object) packed.toByteArray()) == null);
    }

    /**
     * J33, J34: a tap goes through GestureController to the widget, whose next frame counts it;
     * its query reaches the bot stand-in, which adds it to the board, and the answer is drawn.
     */
    @Test
    public void tapChangesTheNextFrameAndQueriesTheBot() throws Exception {
        // Both counts are read before tapping so only the change made by one tap is checked.
        int board = boardTaps(), shown = shownTaps();
        tap();
        waitFor(() -> frameText(widget).contains("Everyone: " + (board + 1)));
        assertEquals(shown + 1, shownTaps());
        assertEquals(board + 1, boardTaps());
    }

    /** A query the server refuses reaches the widget as a failure: the tap counts, the board does not. */
    @Test
    public void refusedQueryIsAFailureForTheWidget() throws Exception {
        int board = boardTaps(), shown = shownTaps();
        // Restored in finally so a failed wait does not leave queries refused.
        serverWidget().put("can_query", false);
        try {
            tap();
            // The third line must again start with "Everyone" while the tapped count has gone up
            // by one.
            waitFor(() -> shownTaps() == shown + 1 && frameText(widget).get(2).startsWith("Everyone"));
            assertEquals(board, boardTaps());
        } finally {
            serverWidget().put("can_query", true);
        }
    }

    /** J34: a widget showing a snapshot polls its public data and draws what the bot has now. */
    @Test
    public void publicDataIsPolledWhileShowingASnapshot() throws Exception {
        // Ten above the current board, e.g. 5 taps gives 15, so the new value differs from what
        // the frame shows.
        int board = boardTaps() + 10;
        // The hash changes with the data: 115 for a board of 15.
        serverWidget().put("public_data", "{\"taps\":" + board + "}").put("public_data_hash", 100 + board);
        widget.destroyWebView();
        // The last frame outlives destroyWebView, so the widget is now showing a snapshot.
        assertTrue(widget.hasResult());
        WidgetCache.onViewShown(widget);
        // One 31-second step of fake time lets delayed work posted on the main looper come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> frameText(widget).contains("Everyone: " + board));
    }
}
