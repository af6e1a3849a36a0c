/*
 * Defines two TLRPC.Update subclasses: pending join requests for a peer, with recent requester ids
 * boxed as Long, and a sent wallet transaction carrying msg_hash.
 */
package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.TLRPC;

/** Updates the server pushes or returns inside TLRPC.Updates. */
public class TL_update {

    public static class TL_updatePendingJoinRequests extends TLRPC.Update {
        public TLRPC.Peer peer;
        public int requests_pending;
        public ArrayList<Long> recent_requesters = new ArrayList<>();
    }

    public static class TL_updateSentWalletTransaction extends TLRPC.Update {
        public String msg_hash;
    }
}
