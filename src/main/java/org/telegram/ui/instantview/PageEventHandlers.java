/*
 * Groups static hooks for CaptionEditText gestures, covering tap start and end, scroll drag,
 * scrolling, fling start, long tap and text selection; each hook takes the gesture type and the
 * sending view.
 */
package org.telegram.ui.instantview;

/**
 * Default implementations of the gesture callbacks; each does nothing and
 * returns false where a result is expected.
 */
public abstract class PageEventHandlers {

    public static boolean shouldInterceptTap(CaptionEditText.Gesture type, CaptionEditText sender)
    {
        return false;
    }

    public static void onTapStart(CaptionEditText.Gesture type, CaptionEditText sender)
    {
    }

    public static boolean onScrollDrag(CaptionEditText.Gesture type, CaptionEditText sender)
    {
        return false;
    }

    /**
     * The upwardAndDown flag is accepted but not read.
     */
    public static boolean onFlingStart(CaptionEditText.Gesture type, CaptionEditText sender, boolean upwardAndDown)
    {
        return false;
    }

    /**
     * The left and top scroll offsets are accepted but not used.
     */
    public static void onScrolled(CaptionEditText.Gesture type, CaptionEditText sender, int left, int top)
    {
    }

    public static void onTapEnd(CaptionEditText.Gesture type, final CaptionEditText sender)
    {
    }

    public static boolean onLongTapStart(final CaptionEditText.Gesture type, final CaptionEditText sender)
    {
        return false;
    }

    /**
     * The selected text is received but not used.
     */
    public static void onTextSelected(final CaptionEditText.Gesture type, final CaptionEditText sender, final CharSequence str)
    {
    }
}
