package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

/** Bot settings. */
public class TL_bots {

    public static class QuadaFenSettings extends TLObject {
    }
}
