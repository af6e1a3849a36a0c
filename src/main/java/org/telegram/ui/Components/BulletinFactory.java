/*
 * Picks the FrameLayout that bulletins attach to and builds Bulletin objects bound to it with a
 * theme resources provider. For a fragment it tries, in order, the fragment view, the activity's
 * content frame, and then the content of the last shown root view. Every create method goes
 * through create(); when no container is found the bulletin is built with null, and its show()
 * logs instead of displaying.
 */
package org.telegram.ui.Components;

import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.List;

/** Makes {@link Bulletin}s for a fragment, a container or the topmost window. */
public final class BulletinFactory {

    private final FrameLayout container;
    private final Theme.ResourcesProvider resourcesProvider;

    private BulletinFactory(FrameLayout container, Theme.ResourcesProvider resourcesProvider) {
        this.container = container;
        this.resourcesProvider = resourcesProvider;
    }

    public static BulletinFactory of(BaseFragment fragment) {
        FrameLayout container = null;
        // The fragment's own view is used only when it is a FrameLayout; otherwise the activity
        // window's content frame is tried.
        if (fragment != null && fragment.fragmentView instanceof FrameLayout) {
            container = (FrameLayout) fragment.fragmentView;
        } else if (fragment != null && fragment.getParentActivity() != null) {
            container = contentOf(fragment.getParentActivity().getWindow().getDecorView());
        }
        // If both fragment lookups fail, or fragment is null, the global container is used; the
        // resources provider comes from the fragment, or null.
        return new BulletinFactory(container != null ? container : globalContainer(), fragment != null ? fragment.getResourceProvider() : null);
    }

    public static BulletinFactory of(FrameLayout container, Theme.ResourcesProvider resourcesProvider) {
        return new BulletinFactory(container, resourcesProvider);
    }

    /** For the topmost window of the app. */
    public static BulletinFactory global() {
        return new BulletinFactory(globalContainer(), null);
    }

    public static boolean canShowBulletin(BaseFragment fragment) {
        // True only when the fragment has an activity and its view is attached to a window; of()
        // does not check this and falls back instead.
        return fragment != null && fragment.getParentActivity() != null && fragment.fragmentView != null
                && fragment.fragmentView.isAttachedToWindow();
    }

    /** Shows an error in the topmost window. */
    public static void showError(String error) {
        global().showForError(error);
    }

    /** Shows an error inside a container (e.g. a sheet). */
    public static void showError(String error, FrameLayout container, Theme.ResourcesProvider resourcesProvider) {
        of(container, resourcesProvider).showForError(error);
    }

    private static FrameLayout contentOf(View decor) {
        // Prefers the standard content frame when it is a FrameLayout, then the root itself when
        // it is one, else null.
        View content = decor != null ? decor.findViewById(android.R.id.content) : null;
        if (content instanceof FrameLayout) {
            return (FrameLayout) content;
        }
        return decor instanceof FrameLayout ? (FrameLayout) decor : null;
    }

    private static FrameLayout globalContainer() {
        List<View> roots = AndroidUtilities.getRootViews();
        // Walks the roots from the end, so the last-listed shown root that has a FrameLayout
        // content wins; returns null if none qualifies.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            if (root.isShown()) {
                FrameLayout content = contentOf(root);
                if (content != null) {
                    return content;
                }
            }
        }
        return null;
    }

    public Bulletin createSimpleBulletin(int iconRawRes, CharSequence text) {
        return create(iconRawRes, null, text);
    }

    public Bulletin createSimpleBulletin(int iconRawRes, CharSequence title, CharSequence text) {
        return create(iconRawRes, title, text);
    }

    public Bulletin createSimpleBulletin(CharSequence title, CharSequence text) {
        return create(0, title, text);
    }

    public Bulletin createTextBulletin(CharSequence text) {
        return create(0, null, text);
    }

    public Bulletin createErrorBulletin(CharSequence text) {
        // Built exactly like a text bulletin: no icon and no title.
        return create(0, null, text);
    }

    /** Shows the error text (an API error code or a message). */
    public Bulletin showForError(String error) {
        return createErrorBulletin(error).show();
    }

    public Bulletin showForError(TLRPC.TL_error error) {
        // A null error gives a null text, so the bulletin has neither title nor text lines and
        // stays 2750 ms.
        return showForError(error != null ? error.text : null);
    }

    private Bulletin create(int iconRawRes, CharSequence title, CharSequence text) {
        return new Bulletin(container, iconRawRes, title, text, resourcesProvider);
    }
}
