package app.insets;

/** Four inset edges that move together from their start to their target as a progress advances. */
final class ProgressInsets {
    private final ProgressValue left = new ProgressValue(0), top = new ProgressValue(0),
            right = new ProgressValue(0), bottom = new ProgressValue(0);

    void setProgress(float progress) {
        left.setProgress(progress);
        top.setProgress(progress);
        right.setProgress(progress);
        bottom.setProgress(progress);
    }

    boolean isNewTarget(int l, int t, int r, int b) {
        return left.isNewTarget(l) || top.isNewTarget(t) || right.isNewTarget(r) || bottom.isNewTarget(b);
    }

    void restart(boolean fromTarget) {
        left.restart(fromTarget);
        top.restart(fromTarget);
        right.restart(fromTarget);
        bottom.restart(fromTarget);
    }

    void setTarget(int l, int t, int r, int b) {
        left.setTarget(l);
        top.setTarget(t);
        right.setTarget(r);
        bottom.setTarget(b);
    }

    void set(int l, int t, int r, int b) {
        left.set(l);
        top.set(t);
        right.set(r);
        bottom.set(b);
    }

    /** The current bottom edge, the one a bottom panel follows. */
    float getBottom() {
        return bottom.get();
    }
}
