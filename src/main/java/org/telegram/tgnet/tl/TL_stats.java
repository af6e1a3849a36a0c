/*
 * Defines the poll statistics request, TL_statsGetPollStats, addressed by peer and message id,
 * whose result TL_statsPollStats carries one votes graph.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** Statistics requests. */
public class TL_stats {

    public static class TL_statsPollStats extends TLObject {
        public TLRPC.StatsGraph votes_graph;
    }

    public static class TL_statsGetPollStats extends TLMethod<TL_statsPollStats> {
        public TLRPC.InputPeer peer;
        public int msg_id;
    }
}
