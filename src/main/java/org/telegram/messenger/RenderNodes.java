/*
 * Wraps creation of an Android RenderNode behind one static factory method.
 */
package org.telegram.messenger;

import android.graphics.RenderNode;

public abstract class RenderNodes {
    static public RenderNode createRenderNode(String name) {
        return new RenderNode(name);
    }
}
