package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** Bot settings. */
public class TL_bots {

    public static class QuadaFenSettings extends TLObject {
    }

    public static class verifierBots extends TLObject {
        public ArrayList<TLRPC.User> users = new ArrayList<>();
    }

    /** The bots that verify for the account. */
    public static class getVerifierBots extends TLMethod<verifierBots> {
    }

    /** A verifier bot marks (or unmarks) a peer as verified. */
    public static class setPeerVerified extends TLMethod<TLRPC.Bool> {
        public TLRPC.InputUser bot;
        public TLRPC.InputPeer peer;
        public boolean enabled;
    }
}
