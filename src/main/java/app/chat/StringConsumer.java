/*
 * Consumer that casts each input to String and passes it to CaptionCache.debugLog; input of
 * another type throws ClassCastException.
 */
package app.chat;

import java.util.function.Consumer;

public final class StringConsumer implements Consumer {
    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        CaptionCache.debugLog((String) obj);
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
