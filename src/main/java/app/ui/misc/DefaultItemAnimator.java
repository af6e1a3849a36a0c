/*
 * Collects every add, remove, move and change in pending, then runPendingAnimations starts them
 * all on the views' ViewPropertyAnimators and moves them into running. With delays on, moves and
 * changes wait out the removals (only if there are removals), and adds wait for those plus the
 * longer of the move and change durations. When an animation ends, the view is reset, the list is
 * told, and once nothing is pending or running, the list hears that all animations are over.
 * Subclasses override the empty onXAnimationUpdate hooks to act on every frame.
 */
package app.ui.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;

/**
 * The app's own item animator (used instead of the library's class of this name): rows fade in
 * and out and slide to their new places with one duration and interpolator; with delayAnimations
 * off, moves and additions start together with removals instead of after them. Subclasses hear
 * each frame (onXAnimationUpdate), e.g. to redraw what is drawn under the rows.
 */
public class DefaultItemAnimator extends SimpleItemAnimator {

    /**
     * CHANGE_OLD and CHANGE_NEW are the outgoing and incoming holders of one change; the boolean
     * passed to dispatchChange* is true for the old one.
     */
    private static final int ADD = 0, REMOVE = 1, MOVE = 2, CHANGE_OLD = 3, CHANGE_NEW = 4;

    private static final class Pending {
        final RecyclerView.ViewHolder holder;
        final int kind;
        /**
         * Only CHANGE_OLD uses dx, dy: the distance the old view slides while it fades out. Every
         * other kind stores 0.
         */
        final float dx, dy;

        Pending(RecyclerView.ViewHolder holder, int kind, float dx, float dy) {
            this.holder = holder;
            this.kind = kind;
            this.dx = dx;
            this.dy = dy;
        }
    }

    private TimeInterpolator interpolator;
    /**
     * On by default, which gives the staged order: removals, then moves and changes, then
     * additions.
     */
    private boolean delayAnimations = true;
    /**
     * pending holds work queued since the last runPendingAnimations; running holds work that has
     * started and not yet ended. isRunning checks both.
     */
    private final ArrayList<Pending> pending = new ArrayList<>();
    private final ArrayList<Pending> running = new ArrayList<>();

    /**
     * runPendingAnimations reads these back through the getters to work out the delays.
     */
    public void setDurations(long duration) {
        setAddDuration(duration);
        setRemoveDuration(duration);
        setMoveDuration(duration);
        setChangeDuration(duration);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        // Null leaves each ViewPropertyAnimator with its own default interpolator.
        this.interpolator = interpolator;
    }

    public void setDelayAnimations(boolean delay) {
        delayAnimations = delay;
    }

    protected void onAddAnimationUpdate(RecyclerView.ViewHolder holder) {
    }

    protected void onChangeAnimationUpdate(RecyclerView.ViewHolder holder) {
    }

    protected void onMoveAnimationUpdate(RecyclerView.ViewHolder holder) {
    }

    protected void onRemoveAnimationUpdate(RecyclerView.ViewHolder holder) {
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        // Cancels anything still animating this view and settles any queued entry for it before
        // queuing the removal.
        endAnimation(holder);
        pending.add(new Pending(holder, REMOVE, 0, 0));
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        // Hidden at once so the row does not show before its fade-in starts.
        holder.itemView.setAlpha(0);
        pending.add(new Pending(holder, ADD, 0, 0));
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        // Read before endAnimation, which can reset the translation to 0, so a view caught
        // mid-move goes on from where it is drawn. Example: moving from y 100 to y 40 with no
        // translation gives dy = -60; the view is set to translationY 60, which draws it at its
        // old place, and then slides to 0.
        float dx = toX - fromX - view.getTranslationX(), dy = toY - fromY - view.getTranslationY();
        endAnimation(holder);
        // With no distance the move is reported as done at once, and false tells the list that no
        // pending work was queued.
        if (dx == 0 && dy == 0) {
            dispatchMoveFinished(holder);
            return false;
        }
        view.setTranslationX(-dx);
        view.setTranslationY(-dy);
        pending.add(new Pending(holder, MOVE, 0, 0));
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
        if (oldHolder == newHolder) {
            // The same holder on both sides is a plain move.
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        // The old view fades out while sliding by (dx, dy) to the new place. The new view starts
        // hidden, shifted back by (-dx, -dy) to the old place, and slides to 0 while fading in, so
        // both follow the same path.
        float dx = toX - fromX - oldHolder.itemView.getTranslationX(), dy = toY - fromY - oldHolder.itemView.getTranslationY();
        endAnimation(oldHolder);
        pending.add(new Pending(oldHolder, CHANGE_OLD, dx, dy));
        // A null newHolder leaves just the old view fading out.
        if (newHolder != null) {
            endAnimation(newHolder);
            newHolder.itemView.setTranslationX(-dx);
            newHolder.itemView.setTranslationY(-dy);
            newHolder.itemView.setAlpha(0);
            pending.add(new Pending(newHolder, CHANGE_NEW, 0, 0));
        }
        return true;
    }

    @Override
    public void runPendingAnimations() {
        boolean removals = false, movesOrChanges = false;
        for (Pending p : pending) {
            removals |= p.kind == REMOVE;
            movesOrChanges |= p.kind == MOVE || p.kind == CHANGE_OLD || p.kind == CHANGE_NEW;
        }
        // Example with delays on and durations remove 120, move 200, change 250: with a removal
        // and a move queued, moveDelay is 120 and addDelay is 120 + 250 = 370. With no removals
        // and no moves or changes, both delays are 0.
        long moveDelay = delayAnimations && removals ? getRemoveDuration() : 0;
        long addDelay = !delayAnimations ? 0 : moveDelay + (movesOrChanges ? Math.max(getMoveDuration(), getChangeDuration()) : 0);
        // Copied and cleared before anything starts, so what start() moves into running no longer
        // counts as pending.
        ArrayList<Pending> starting = new ArrayList<>(pending);
        pending.clear();
        for (Pending p : starting) {
            ViewPropertyAnimator animation = p.holder.itemView.animate();
            switch (p.kind) {
                case REMOVE:
                    // Removals never wait.
                    start(p, animation.alpha(0), getRemoveDuration(), 0);
                    break;
                case MOVE:
                    start(p, animation.translationX(0).translationY(0), getMoveDuration(), moveDelay);
                    break;
                case CHANGE_OLD:
                    start(p, animation.alpha(0).translationX(p.dx).translationY(p.dy), getChangeDuration(), moveDelay);
                    break;
                case CHANGE_NEW:
                    start(p, animation.alpha(1).translationX(0).translationY(0), getChangeDuration(), moveDelay);
                    break;
                // The remaining kind is ADD.
                default:
                    start(p, animation.alpha(1), getAddDuration(), addDelay);
                    break;
            }
        }
    }

    private void start(Pending p, ViewPropertyAnimator animation, long duration, long delay) {
        // Added before the animation starts, so isRunning stays true until this entry's end
        // listener removes it.
        running.add(p);
        dispatchStarting(p);
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
        animation.setDuration(duration).setStartDelay(delay).setUpdateListener(a -> onUpdate(p)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // animate() gives back the view's single ViewPropertyAnimator, which is reused for
                // the view's next animation, so these listeners must not stay on it.
                animation.setListener(null).setUpdateListener(null);
                // remove returns false when the entry is already gone, so an entry is finished at
                // most once.
                if (running.remove(p)) {
                    finish(p);
                    if (!isRunning()) {
                        dispatchAnimationsFinished();
                    }
                }
            }
        }).start();
    }

    private void onUpdate(Pending p) {
        switch (p.kind) {
            case ADD:
                onAddAnimationUpdate(p.holder);
                break;
            case REMOVE:
                onRemoveAnimationUpdate(p.holder);
                break;
            case MOVE:
                onMoveAnimationUpdate(p.holder);
                break;
            // Both halves of a change report through the change hook.
            default:
                onChangeAnimationUpdate(p.holder);
                break;
        }
    }

    private void dispatchStarting(Pending p) {
        switch (p.kind) {
            case ADD:
                dispatchAddStarting(p.holder);
                break;
            case REMOVE:
                dispatchRemoveStarting(p.holder);
                break;
            case MOVE:
                dispatchMoveStarting(p.holder);
                break;
            default:
                dispatchChangeStarting(p.holder, p.kind == CHANGE_OLD);
                break;
        }
    }

    /** Puts the row's view back as it rests and tells the list that the row's animation is over. */
    private void finish(Pending p) {
        View view = p.holder.itemView;
        // Every kind comes to rest at alpha 1 with no translation, including removed rows, so a
        // recycled view comes back visible and in place.
        view.setAlpha(1);
        view.setTranslationX(0);
        view.setTranslationY(0);
        switch (p.kind) {
            case ADD:
                dispatchAddFinished(p.holder);
                break;
            case REMOVE:
                dispatchRemoveFinished(p.holder);
                break;
            case MOVE:
                dispatchMoveFinished(p.holder);
                break;
            default:
                dispatchChangeFinished(p.holder, p.kind == CHANGE_OLD);
                break;
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        holder.itemView.animate().cancel();
        // Walks backwards so that removing an entry does not skip the next one. A holder can have
        // more than one queued entry.
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).holder == holder) {
                finish(pending.remove(i));
            }
        }
        // Reports that all animations are over when nothing is left pending or running.
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public void endAnimations() {
        // Walks a copy because endAnimation removes entries from pending.
        for (Pending p : new ArrayList<>(pending)) {
            endAnimation(p.holder);
        }
        for (Pending p : new ArrayList<>(running)) {
            // Running entries are cancelled here, not removed; finishing them is left to their end
            // listeners.
            p.holder.itemView.animate().cancel();
        }
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !pending.isEmpty() || !running.isEmpty();
    }
}
