package app.chat;

import java.util.Comparator;

import z5.a_2;

public final class CaptionStartComparator implements Comparator<Caption> {
    @Override public int compare(Caption a, Caption b) {
        return a_2.a(a.start, b.start);
    }
}
