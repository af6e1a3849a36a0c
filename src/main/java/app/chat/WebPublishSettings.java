package app.chat;

import android.content.SharedPreferences;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.telegram.messenger.MessagesController;

/**
 * The web publish service settings: the base URL of the service, the upload token and the
 * clipboard template, stored as plain strings in the global main SharedPreferences.
 */
public final class WebPublishSettings {
    public static final WebPublishSettings INSTANCE = new WebPublishSettings();

    private WebPublishSettings() {}

    public static SharedPreferences preferences() {
        return MessagesController.getGlobalMainSettings();
    }

    /**
     * The null check covers a stored null value; a missing key already yields the default.
     */
    public static String getBase() {
        String value = preferences().getString("webpublish_base", "");
        return value != null ? value : "";
    }

    public static String getToken() {
        String value = preferences().getString("webpublish_token", "");
        return value != null ? value : "";
    }

    public static String getTemplate() {
        String value = preferences().getString("webpublish_template", "%q");
        return value != null ? value : "%q";
    }

    /**
     * Whether a non-blank base URL is set.
     */
    public static boolean isConfigured() {
        // Whitespace-only counts as unset, matching validate, which also trims the base.
        return getBase().trim().length() > 0;
    }

    /**
     * Validates the stored settings, see {@link #validate(String, String, String)}.
     */
    public static Map<String, String> validateSettings() {
        return validate(getBase().trim(), getToken(), getTemplate());
    }

    /**
     * Returns a diagnostic per invalid field, keyed by the field name; empty when all fields are
     * valid. No I/O.
     */
    public static Map<String, String> validate(String base, String token, String template) {
        // LinkedHashMap keeps the diagnostics in field order: base, token, template.
        Map<String, String> diagnostics = new LinkedHashMap<>();
        String normalizedBase = base.trim();
        if (normalizedBase.isEmpty()) {
            diagnostics.put("base", "Service base URL is required");
        } else {
            try {
                // A scheme with no URL handler throws here and gets the generic message; known
                // non-web schemes fall through to the protocol check.
                URL url = new URL(normalizedBase);
                String protocol = url.getProtocol();
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    diagnostics.put("base", "Base URL must start with http:// or https://");
                } else if (url.getHost() == null || url.getHost().isEmpty()) {
                    diagnostics.put("base", "Base URL has no host");
                }
            } catch (Exception e) {
                diagnostics.put("base", "Base URL is not a valid URL");
            }
        }
        // Token and template are not trimmed, so whitespace-only values pass.
        if (token.isEmpty()) {
            diagnostics.put("token", "Upload token is required");
        }
        if (template.isEmpty()) {
            diagnostics.put("template", "Clipboard template is required (use %q for the link)");
        }
        return diagnostics;
    }

    /**
     * Renders the clipboard string for a link using the configured template.
     * Substitutes %q with the link if the template contains it; otherwise appends the link
     * so a template without the placeholder still yields the URL.
     */
    public static String formatLink(String link) {
        String template = getTemplate();
        if (template.contains("%q")) {
            // Every occurrence is replaced: template "%q (%q)" with link "x" gives "x (x)".
            return template.replace("%q", link);
        }
        // Template "See" and link "u" give "See u". An empty template cannot be stored through
        // validate, but if one is read here the result starts with a space.
        return template + " " + link;
    }
}
