/*
 * Runs a full-screen story viewer inside a Dialog. open() builds the dialog and its StoryView,
 * scales the view up from the avatar when the PlaceProvider finds it, then requests the peer's
 * stories and starts at index 0 once the reply reaches the UI thread. show() is the single step
 * function: it loads one story's image and caption and schedules the shared next runnable, which
 * calls show(current + 1). Taps and the timer both go through show(). An index past the end
 * dismisses the dialog, and its dismiss listener cancels the timer, clears the dialog and runs the
 * close listener.
 */
package org.telegram.ui.Stories;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Shows a peer's active stories full screen, one after another: a bar per story at the top, the
 * story's picture and caption; a tap on the left third goes back, elsewhere forward, and each
 * story moves on by itself after a while. Closing after the last one, or with back.
 */
public class StoryViewer {

    /** Finds where a peer's avatar is on screen (window coordinates), for the opening animation. */
    public interface PlaceProvider {
        boolean findView(long dialogId, RectF out);
    }

    /**
     * Milliseconds each story stays on screen before the next runnable advances it.
     */
    private static final long STORY_DURATION = 5000;

    private final BaseFragment fragment;
    private final ArrayList<TL_stories.StoryItem> stories = new ArrayList<>();
    private Runnable onCloseListener;
    private Dialog dialog;
    private StoryView storyView;
    /**
     * Index of the story on screen; the top bars up to and including it are drawn opaque.
     */
    private int current;
    /**
     * One shared instance, so removeCallbacks(next) can cancel a pending advance before a new one
     * is posted; it reads current when it runs, not when it was posted.
     */
    private final Runnable next = () -> show(current + 1);

    public StoryViewer(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /** Runs once the viewer closes. */
    public void setOnCloseListener(Runnable listener) {
        onCloseListener = listener;
    }

    /** Opens the dialog's stories, growing out of its avatar when the provider finds it. */
    public void open(Context context, long dialogId, PlaceProvider placeProvider) {
        // Only one viewer at a time: calling open() while the dialog exists does nothing.
        if (dialog != null || context == null) {
            return;
        }
        // Drops any list left from an earlier opening; stories fill again only when the request
        // below answers.
        stories.clear();
        current = 0;
        storyView = new StoryView(context);
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(storyView);
        dialog.setOnDismissListener(d -> {
            // Cancels the pending auto-advance. Clearing dialog turns late network replies and
            // show() calls into no-ops and lets open() run again.
            storyView.removeCallbacks(next);
            dialog = null;
            if (onCloseListener != null) {
                onCloseListener.run();
            }
        });
        RectF avatar = new RectF();
        // The start scale is the avatar width over the screen width, e.g. a 150 px avatar on a
        // 1080 px screen gives about 0.14. Both axes use the width, so the view grows evenly from
        // the avatar's centre. The displaySize check prevents dividing by zero.
        if (placeProvider != null && placeProvider.findView(dialogId, avatar) && AndroidUtilities.displaySize.x > 0) {
            storyView.setPivotX(avatar.centerX());
            storyView.setPivotY(avatar.centerY());
            storyView.setScaleX(avatar.width() / AndroidUtilities.displaySize.x);
            storyView.setScaleY(avatar.width() / AndroidUtilities.displaySize.x);
            storyView.setAlpha(0f);
            storyView.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(250).start();
        }
        dialog.show();
        TL_stories.getPeerStories req = new TL_stories.getPeerStories();
        req.peer = fragment.getMessagesController().getInputPeer(dialogId);
        // The reply arrives off the UI thread, so handling is posted to the UI thread, where the
        // dialog and the list are touched.
        fragment.getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // The viewer may have closed while the request was running.
            if (dialog == null) {
                return;
            }
            if (response instanceof TL_stories.peerStories) {
                TL_stories.peerStories res = (TL_stories.peerStories) response;
                fragment.getMessagesController().putUsers(res.users, false);
                fragment.getMessagesController().putChats(res.chats, false);
                stories.addAll(res.stories);
            }
            // Runs for errors and other response types too; with an empty list show(0) dismisses
            // the dialog at once.
            show(0);
        }));
    }

    private void show(int index) {
        if (dialog == null) {
            return;
        }
        // An index below zero (a back tap on the first story) does nothing and leaves the current
        // story and its timer running; an index past the end closes the viewer.
        if (index < 0 || index >= stories.size()) {
            if (index >= stories.size()) {
                dialog.dismiss();
            }
            return;
        }
        // Cancels the previous story's timer so taps do not stack several pending advances.
        storyView.removeCallbacks(next);
        current = index;
        TL_stories.StoryItem story = stories.get(index);
        TLRPC.Document document = story.media != null ? story.media.document : null;
        storyView.image.setImage(ImageLocation.getForDocument(document), null, null, null, null, story, 0);
        storyView.setCaption(story.caption);
        // Each story shown, by tap or by timer, gets the full duration again.
        storyView.postDelayed(next, STORY_DURATION);
    }

    private class StoryView extends View {
        final ImageReceiver image = new ImageReceiver(this);
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint captionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private StaticLayout caption;
        private String captionText;

        StoryView(Context context) {
            super(context);
            setBackgroundColor(0xff000000);
            image.setCurrentAccount(fragment.getCurrentAccount());
            captionPaint.setColor(0xffffffff);
            captionPaint.setTextSize(AndroidUtilities.dp(16));
        }

        void setCaption(String text) {
            captionText = text;
            caption = null;
            invalidate();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            image.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            image.onDetachedFromWindow();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Acts only on finger-up: an x left of a third of the width goes back one,
                // anything else goes forward, e.g. on a 1080 px view x < 360 goes back.
                show(event.getX() < getWidth() / 3f ? current - 1 : current + 1);
            }
            // Consuming ACTION_DOWN is what makes the view receive the later ACTION_UP.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Set on every frame so the image follows size changes and fills the whole view.
            image.setImageCoords(0, 0, getWidth(), getHeight());
            image.draw(canvas);
            int count = stories.size(), gap = AndroidUtilities.dp(4), side = AndroidUtilities.dp(8);
            // The bars share the width left after both side margins and the gaps, e.g. 3 stories
            // on a 1080 px view with side 16 px and gap 8 px give (1080 - 32 - 16) / 3 = 344 px
            // each. The count check avoids dividing by zero.
            float width = count > 0 ? (getWidth() - side * 2 - gap * (count - 1f)) / count : 0;
            for (int i = 0; i < count; i++) {
                barPaint.setColor(i <= current ? 0xffffffff : 0x66ffffff);
                float left = side + i * (width + gap);
                // Each bar is 2 dp tall and sits one side margin below the status bar.
                AndroidUtilities.rectTmp.set(left, AndroidUtilities.statusBarHeight + side, left + width, AndroidUtilities.statusBarHeight + side + AndroidUtilities.dp(2));
                canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(1), AndroidUtilities.dp(1), barPaint);
            }
            if (!TextUtils.isEmpty(captionText)) {
                // The layout is rebuilt after setCaption clears it or when the view's width
                // changes, since it wraps at the width minus four side margins; Math.max keeps
                // that width positive before the view is laid out.
                if (caption == null || caption.getWidth() != getWidth() - side * 4) {
                    caption = StaticLayout.Builder.obtain(captionText, 0, captionText.length(), captionPaint, Math.max(1, getWidth() - side * 4))
                            .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
                }
                canvas.save();
                // The translation by two side margins centres the caption, which is four margins
                // narrower than the view; its bottom sits three margins above the navigation bar.
                canvas.translate(side * 2, getHeight() - AndroidUtilities.navigationBarHeight - side * 3 - caption.getHeight());
                caption.draw(canvas);
                canvas.restore();
            }
        }
    }
}
