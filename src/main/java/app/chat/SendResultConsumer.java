package app.chat;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import org.telegram.messenger.MessageObject;

/**
 * Fixes account, list, durationMs, message and callback at construction, then hands them to
 * CaptionCache.onLoadComplete along with the result. The first argument must be a String or null,
 * the second an Exception or null, or the casts throw.
 */
public final class SendResultConsumer implements BiConsumer {
    public final Runnable onComplete;
    public final long durationMs;
    public final MessageObject messageObject;
    public final ArrayList list;
    public final int account;

    public SendResultConsumer(int account, ArrayList list, long durationMs, MessageObject messageObject, Runnable onComplete) {
        this.account = account;
        this.list = list;
        this.durationMs = durationMs;
        this.messageObject = messageObject;
        this.onComplete = onComplete;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object result, Object error) {
        CaptionCache.onLoadComplete(this.account, this.list, this.durationMs, this.messageObject, this.onComplete, (String) result, (Exception) error);
    }

    @Override // java.util.function.BiConsumer
    public BiConsumer andThen(BiConsumer biConsumer) {
        return BiConsumer.super.andThen(biConsumer);
    }
}
