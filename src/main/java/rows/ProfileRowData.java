package rows;

import org.telegram.tgnet.TLRPC;

/**
 * The data of a member row: the dialog id it stands for and the user it shows.
 */
public class ProfileRowData {

    public final long dialogId;
    public final TLRPC.User user;

    public ProfileRowData(long dialogId, TLRPC.User user) {
        this.dialogId = dialogId;
        this.user = user;
    }
}
