package background;

import java.util.ArrayList;

/** A background colour shared by drawables that follow it (they redraw when it changes). */
public class BackgroundColor {

    private int color;
    private final ArrayList<Runnable> listeners = new ArrayList<>();

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        if (this.color == color) {
            return;
        }
        this.color = color;
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }
}
