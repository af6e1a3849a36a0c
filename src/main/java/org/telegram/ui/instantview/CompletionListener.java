/*
 * Adapts AlertsCreator's completion callback to InstantViewEditor. It forwards the three
 * completion values to the editor's static handler, then cancels the editor's pending object if
 * one is set and clears it.
 */
package org.telegram.ui.instantview;

import org.telegram.ui.Components.AlertsCreator;

class CompletionListener implements AlertsCreator.CompletionCallback {

    final InstantViewEditor extArgs;

    CompletionListener(final InstantViewEditor extArgs) {
        this.extArgs = extArgs;
    }

    @Override
    public void onCompleted(boolean needImagePaddings, int rippleWidth, int rippleHeight) {
        InstantViewEditor.handleCompletion(extArgs, needImagePaddings, rippleWidth, rippleHeight);
        if (InstantViewEditor.getPending(extArgs) != null) {
            InstantViewEditor.getPending(extArgs).cancel();
            // Clearing the pending object after cancel keeps a later completion from cancelling it
            // a second time.
            InstantViewEditor.setPending(extArgs, null);
        }
    }
}
