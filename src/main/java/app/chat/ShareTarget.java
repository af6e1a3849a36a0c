package app.chat;

/**
 * A share target: its kind, its package name and a display label.
 */
public final class ShareTarget {
    public final String kind;
    public final String packageName;
    public final String label;

    public ShareTarget(String kind, String packageName, String label) {
        this.kind = kind;
        this.packageName = packageName;
        this.label = label;
    }

    /** Key made of the kind and the package name. */
    public String key() {
        // Kind "app" and package "a.b" give "app:a.b". A null part appears as "null".
        return kind + ":" + packageName;
    }
}
