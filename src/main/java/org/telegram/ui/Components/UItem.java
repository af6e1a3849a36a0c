package org.telegram.ui.Components;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

import java.util.HashMap;
import java.util.Objects;

/**
 * One row of a {@link UniversalAdapter}: its view type, a stable id and the data the row shows.
 * Rows of registered {@link ItemFactory} types carry their data in {@link #object} / {@link #object2}.
 */
public class UItem {

    public int viewType;
    public int id;
    public CharSequence text;
    public CharSequence subtext;
    public Object object;
    public Object object2;
    public int iconResId;
    /** Height in px for spaces and custom rows (or MATCH_PARENT / WRAP_CONTENT), flicker kind. */
    public int intValue;
    public View view;
    public boolean checked;
    public boolean accent;
    /** Columns the row takes in a grid list; -1 is the full width. */
    public int spanCount = -1;
    /** Runs after the adapter has bound the row's view. */
    public Utilities.Callback<View> onBind;

    public UItem(int viewType) {
        this.viewType = viewType;
    }

    // ---- factories ----

    public static UItem asSpace(int height) {
        return asSpace(0, height);
    }

    public static UItem asSpace(int id, int height) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_SPACE);
        item.id = id;
        item.intValue = height;
        return item;
    }

    public static UItem asHeader(CharSequence text) {
        return asHeader(0, text);
    }

    public static UItem asHeader(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_HEADER);
        item.id = id;
        item.text = text;
        return item;
    }

    /** Grey explanatory text under a section. */
    public static UItem asFooter(CharSequence text) {
        return asFooter(0, text);
    }

    public static UItem asFooter(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_FOOTER);
        item.id = id;
        item.text = text;
        return item;
    }

    public static UItem asCustom(View view) {
        return asCustom(0, view);
    }

    public static UItem asCustom(int id, View view) {
        return asCustom(id, view, LayoutHelper.WRAP_CONTENT);
    }

    /** A row showing the view itself, height in dp (or MATCH_PARENT / WRAP_CONTENT). */
    public static UItem asCustom(View view, int height) {
        return asCustom(0, view, height < 0 ? height : org.telegram.messenger.AndroidUtilities.dp(height));
    }

    private static UItem asCustom(int id, View view, int heightPx) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_CUSTOM);
        item.id = id;
        item.view = view;
        item.intValue = heightPx;
        return item;
    }

    /** A row showing the view stretched to the rest of the list's height. */
    public static UItem asFillView(View view) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_FILL);
        item.view = view;
        return item;
    }

    public static UItem asButton(int id, int iconResId, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_BUTTON);
        item.id = id;
        item.iconResId = iconResId;
        item.text = text;
        return item;
    }

    public static UItem asCheck(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_CHECK);
        item.id = id;
        item.text = text;
        return item;
    }

    public static UItem asUser(TLRPC.User user) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_PROFILE);
        item.object = user;
        item.id = Long.hashCode(user.id);
        return item;
    }

    public static UItem asChat(TLRPC.Chat chat) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_PROFILE);
        item.object = chat;
        item.id = Long.hashCode(chat.id);
        return item;
    }

    /** A loading placeholder row; kind picks the placeholder's shape. */
    public static UItem asFlicker(int id, int kind) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_FLICKER);
        item.id = id;
        item.intValue = kind;
        return item;
    }

    /** A chart row showing a statistics graph. */
    public static UItem asChart(int id, int chartType, Object chartData) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_CHART);
        item.id = id;
        item.intValue = chartType;
        item.object = chartData;
        return item;
    }

    /** A row of a registered factory type; the factory class is initialized (and registers) here. */
    public static UItem ofFactory(Class<? extends ItemFactory> factoryClass) {
        return new UItem(ItemFactory.of(factoryClass).viewType);
    }

    // ---- modifiers ----

    public UItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    /** Shows the row's text in the accent colour. */
    public UItem accent() {
        accent = true;
        return this;
    }

    public UItem setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public boolean isClickable() {
        ItemFactory factory = ItemFactory.forViewType(viewType);
        if (factory != null) {
            return factory.isClickable();
        }
        return UniversalAdapter.isClickableType(viewType);
    }

    /** Same row (type and id, or the same custom view / data object). */
    public boolean itemEquals(UItem other) {
        if (other == null || viewType != other.viewType) {
            return false;
        }
        if (view != null || other.view != null) {
            return view == other.view;
        }
        if (object != null || other.object != null) {
            return id == other.id && object == other.object;
        }
        return id == other.id;
    }

    /** Same shown contents, so the bound view needs no rebind. */
    public boolean contentsEquals(UItem other) {
        ItemFactory factory = ItemFactory.forViewType(viewType);
        if (factory != null) {
            return factory.contentsEquals(this, other);
        }
        return id == other.id && intValue == other.intValue && iconResId == other.iconResId
                && checked == other.checked && accent == other.accent && spanCount == other.spanCount
                && TextUtils.equals(text, other.text) && TextUtils.equals(subtext, other.subtext)
                && Objects.equals(object, other.object) && Objects.equals(object2, other.object2);
    }

    /**
     * A row type defined outside the adapter: it makes the row's view and binds an item to it.
     * A factory registers itself once (usually in its static initializer) and gets a view type.
     */
    public static abstract class ItemFactory<V extends View> {

        private static final HashMap<Class<?>, ItemFactory<?>> byClass = new HashMap<>();
        private static final HashMap<Integer, ItemFactory<?>> byViewType = new HashMap<>();
        private static int lastViewType = 10000;

        public int viewType;

        public static synchronized void register(ItemFactory<?> factory) {
            if (byClass.containsKey(factory.getClass())) {
                return;
            }
            factory.viewType = ++lastViewType;
            byClass.put(factory.getClass(), factory);
            byViewType.put(factory.viewType, factory);
        }

        static ItemFactory<?> of(Class<? extends ItemFactory> factoryClass) {
            ItemFactory<?> factory;
            synchronized (ItemFactory.class) {
                factory = byClass.get(factoryClass);
            }
            if (factory == null) {
                try {
                    Class.forName(factoryClass.getName(), true, factoryClass.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                synchronized (ItemFactory.class) {
                    factory = byClass.get(factoryClass);
                }
            }
            if (factory == null) {
                throw new IllegalStateException(factoryClass.getName() + " did not register itself");
            }
            return factory;
        }

        static synchronized ItemFactory<?> forViewType(int viewType) {
            return byViewType.get(viewType);
        }

        public abstract V createView(Context context, GlassRecyclerView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider);

        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
        }

        public boolean isClickable() {
            return true;
        }

        /** False for rows whose height follows their content, so a rebind measures them again. */
        public boolean hasFixedHeight() {
            return true;
        }

        public boolean contentsEquals(UItem oldItem, UItem newItem) {
            return oldItem.object == newItem.object && oldItem.object2 == newItem.object2
                    && TextUtils.equals(oldItem.text, newItem.text) && TextUtils.equals(oldItem.subtext, newItem.subtext);
        }
    }
}
