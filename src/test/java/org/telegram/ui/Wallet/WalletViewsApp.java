/*
 * Helpers for Robolectric UI tests: starting the app, signing account 0's user into its wallet,
 * pumping the main looper until a condition holds, and laying out and rendering a view into a
 * bitmap. waitFor is the shared loop: it advances the paused main looper in simulated steps and
 * sleeps briefly in real time, so both posted UI work and real background threads can move on.
 * start should run before signIn, because signIn reads account 0's client user id, which start
 * waits to be loaded. TextCanvas records what a view draws as text, so tests can check text that
 * is drawn straight onto a canvas rather than held in a TextView.
 */
package org.telegram.ui.Wallet;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.LaunchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The started app for the wallet views' tests, and ways to look at what they draw. */
final class WalletViewsApp {

    /**
     * Only static helpers, so no instance is ever made.
     */
    private WalletViewsApp() {
    }

    /**
     * setup() takes the activity through its creation lifecycle; the method then waits for account
     * 0's current user, but it returns the activity even if that wait ran out.
     */
    static LaunchActivity start() throws InterruptedException {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> UserConfig.getInstance(0).getCurrentUser() != null);
        return activity;
    }

    /** Stores the signed-in user's (1001) wallet keys and loads that wallet, its NFTs with it. */
    static WalletController signIn() throws InterruptedException {
        WalletController controller = WalletController.getInstance(0);
        WalletController.SecretPhrase phrase = WalletController.SecretPhrase.fromWords(Arrays.asList(
                "snack rebel couple gadget panic vintage gym inmate void buzz bundle mobile gentle dune disease acid flavor friend glow doll huge sock hybrid thrive".split(" ")));
        // A one-element array, because a lambda cannot assign a local variable; it becomes true
        // only when the save callback reports a null error.
        boolean[] saved = {false};
        controller.keyStore.saveKeys(UserConfig.getInstance(0).getClientUserId(), WalletEngine2.secretPhraseToPublicKey(phrase), phrase, error -> saved[0] = error == null);
        // If the save never succeeds, waitFor gives up at its cap without failing, and refresh
        // still runs.
        waitFor(() -> saved[0]);
        controller.refresh();
        waitFor(controller::isLoaded);
        return controller;
    }

    /** Runs the UI thread's posts (and lets the app's queues work) until the condition holds, at most about 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any idling, so one that already holds returns at once.
        // The cap is 500 passes of 20 ms of looper time each, which is 10 s simulated. On timeout
        // the method returns silently, so callers must assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(20);
            // The real sleep lets threads outside the simulated looper make progress between
            // passes.
            Thread.sleep(5);
        }
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void layout(View view, int width, int height) {
        // The width is always exact. A height of 0 means UNSPECIFIED, so the view chooses its own
        // height; for example, layout(v, 360, 0) gives a view 360 px wide and as tall as its
        // content.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), height == 0
                ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Places the view at the origin with the size it just measured.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    static Bitmap draw(View view) {
        // Math.max(1, …) keeps createBitmap away from a zero dimension, so a view that has not
        // been laid out gives a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A bitmap canvas that also keeps each text it is asked to draw, with the paint's colour. */
    static final class TextCanvas extends Canvas {
        /**
         * Parallel to colors: entry i of each list comes from the same draw call.
         */
        final ArrayList<String> texts = new ArrayList<>();
        final ArrayList<Integer> colors = new ArrayList<>();

        TextCanvas(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        /**
         * Only the range start..end is recorded, since a draw call may paint just part of a longer
         * text.
         */
        private void keep(CharSequence text, int start, int end, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
            colors.add(paint.getColor());
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            // The whole char array becomes a string and is then cut to index..index+count; with
            // index 2 and count 3, characters 2 to 4 are kept.
            keep(new String(text), index, index + count, paint);
            super.drawText(text, index, count, x, y, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            keep(text, 0, text.length(), paint);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            keep(text, start, end, paint);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            keep(text, start, end, paint);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            // The context range only shapes the text, so only the drawn range index..index+count
            // is recorded.
            keep(new String(text), index, index + count, paint);
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            keep(text, start, end, paint);
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }

        /**
         * Each draw call stays separate; text drawn as "+1" and then ".5" reads "+1|.5".
         */
        String all() {
            return String.join("|", texts);
        }

        /** The colour the last text containing the given part was drawn with, or 0. */
        int colorOf(String part) {
            // Searches from the end so the latest matching draw wins. The 0 returned for no match
            // looks the same as a text drawn with colour 0.
            for (int i = texts.size() - 1; i >= 0; i--) {
                if (texts.get(i).contains(part)) {
                    return colors.get(i);
                }
            }
            return 0;
        }
    }
}
