package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/** Which peers have active stories, as the server marks them on users and chats. */
public class StoriesController extends BaseController {

    public StoriesController(int num) {
        super(num);
    }

    public boolean hasStories(long dialogId) {
        if (dialogId > 0) {
            TLRPC.User user = getMessagesController().getUser(dialogId);
            return user != null && user.stories_max_id > 0;
        }
        TLRPC.Chat chat = getMessagesController().getChat(-dialogId);
        return chat != null && chat.stories_max_id > 0;
    }
}
