package app.insets;

import org.telegram.messenger.Utilities;
import org.telegram.messenger.AndroidUtilities;

class VisibilityAnimator {
    private final Utilities.Callback callback;
    /**
     * Starts fully hidden, so an immediate hide before any show changes nothing and calls no
     * callback.
     */
    private VisibilityState state = VisibilityState.STATE_FULLY_HIDDEN;
    private final Runnable settleRunnable = this::settle;
    private final long delay;

    /**
     * Moves an animating state to the matching fully hidden or fully visible state.
     * Runs once the scheduled delay has passed.
     */
    private void settle() {
        if (state == VisibilityState.STATE_ANIMATING_TO_FULLY_HIDDEN) {
            setState(VisibilityState.STATE_FULLY_HIDDEN, true);
        } else if (state == VisibilityState.STATE_ANIMATING_TO_FULLY_VISIBLE) {
            setState(VisibilityState.STATE_FULLY_VISIBLE, true);
        }
    }

    /**
     * Updates the state and, for animating states, schedules the settle step.
     *
     * @param state      the new state
     * @param dispatched whether the callback is notified of the change
     */
    private void setState(VisibilityState state, boolean dispatched) {
        // Setting the current state again does nothing: no callback and no rescheduling.
        if (this.state != state) {
            AndroidUtilities.cancelRunOnUIThread(settleRunnable);
            this.state = state;
            // Only the change itself is silenced when dispatched is false; settle always passes
            // true, so reaching a fully hidden or visible state is always reported.
            if (dispatched)
                callback.run(this.state);
            if (this.state == VisibilityState.STATE_ANIMATING_TO_FULLY_HIDDEN ||
                    this.state == VisibilityState.STATE_ANIMATING_TO_FULLY_VISIBLE) {
                AndroidUtilities.runOnUIThread(settleRunnable, delay);
            }
        }
    }

    VisibilityAnimator(Utilities.Callback callback) {
        this.callback = callback;
        // With a factor of 1.0 from AndroidUtilities.getAnimatorDurationScale(), the delay is 250 * 1.1 = 275.
        delay = (long) (AndroidUtilities.getAnimatorDurationScale() * 250.0f * 1.1f);
    }

    public VisibilityState getState() {
        return state;
    }

    public VisibilityState updateState(boolean visible, boolean immediate, boolean dispatcher) {
        // Immediate requests jump straight to a fully hidden or visible state; others go through
        // an animating state first.
        final VisibilityState finalState = immediate ? (visible ? VisibilityState.STATE_FULLY_VISIBLE : VisibilityState.STATE_FULLY_HIDDEN) :
                (visible ? VisibilityState.STATE_ANIMATING_TO_FULLY_VISIBLE : VisibilityState.STATE_ANIMATING_TO_FULLY_HIDDEN);

        if (state != finalState)
            setState(finalState, dispatcher);

        // Returns the requested state even when it was already current.
        return finalState;
    }

    public enum VisibilityState {
        STATE_FULLY_HIDDEN,
        STATE_ANIMATING_TO_FULLY_HIDDEN,
        STATE_ANIMATING_TO_FULLY_VISIBLE,
        STATE_FULLY_VISIBLE,
    }
}
