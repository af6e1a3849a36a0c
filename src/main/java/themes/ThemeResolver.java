package themes;

import org.telegram.ui.ActionBar.Theme;

/**
 * Theme lookups for screens that may run without their own resources provider.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    /**
     * The given provider, or one reading the current app theme when there is none.
     */
    public static Theme.ResourcesProvider resolve(Theme.ResourcesProvider resourcesProvider) {
        return resourcesProvider != null ? resourcesProvider : Theme::getColor;
    }

    /**
     * The translucent tint of glass panels: the window background, more see-through on dark
     * themes.
     */
    public static int getGlassTint(Theme.ResourcesProvider resourcesProvider) {
        Theme.ResourcesProvider provider = resolve(resourcesProvider);
        return Theme.multAlpha(provider.getColor(Theme.key_windowBackgroundWhite), provider.isDark() ? 0.6f : 0.75f);
    }
}
