package app.chat;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Passes each Caption to CaptionCache.addCaptionSync with the list and callback fixed at
 * construction. Input that is not a Caption fails the cast.
 */
public final class ListCompletionConsumer implements Consumer {
    public final ArrayList captions;
    public final Runnable onComplete;

    public ListCompletionConsumer(ArrayList captions, Runnable onComplete) {
        this.captions = captions;
        this.onComplete = onComplete;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object caption) {
        CaptionCache.addCaptionSync(this.captions, this.onComplete, (Caption) caption);
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
