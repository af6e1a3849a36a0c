package app.chat;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import org.telegram.messenger.MessageObject;

/**
 * Fixes account, list, id, message and callback at construction, then hands them to
 * CaptionCache.onLoadComplete along with the result. The first argument must be a String or null,
 * the second an Exception or null, or the casts throw.
 */
public final class SendResultConsumer implements BiConsumer {
    public final Runnable onComplete;
    public final long id;
    public final MessageObject messageObject;
    public final ArrayList list;
    public final int account;

    public SendResultConsumer(int i, ArrayList arrayList, long j, MessageObject messageObject, Runnable runnable) {
        this.account = i;
        this.list = arrayList;
        this.id = j;
        this.messageObject = messageObject;
        this.onComplete = runnable;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        CaptionCache.onLoadComplete(this.account, this.list, this.id, this.messageObject, this.onComplete, (String) obj, (Exception) obj2);
    }

    @Override // java.util.function.BiConsumer
    public BiConsumer andThen(BiConsumer biConsumer) {
        return BiConsumer.super.andThen(biConsumer);
    }
}
