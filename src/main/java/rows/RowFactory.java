/*
 * Builds and binds 50dp list rows for the shared universal list. of packs a row's settings into a
 * UItem's general fields, bindView unpacks them into a RowView, and contentsEquals tells the list
 * whether a rebind is needed. RowView paints the badge, chevron and divider itself in onDraw and
 * leaves the label and counter to two child TextViews. Layout sides flip with
 * LocaleController.isRTL, which is read both when a view is built and on every draw.
 */
package rows;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ColorStyle;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

/**
 * List rows with a white icon on a round coloured badge, a label, an optional counter at the end
 * and an optional arrow that says the row opens something.
 */
public class RowFactory extends UItem.ItemFactory<RowFactory.RowView> {

    static {
        // Runs when the class is first initialised, for example on the first call to of, so the
        // factory is registered before of asks UItem for a RowFactory item.
        UItem.ItemFactory.register(new RowFactory());
    }

    /**
     * A row: style colours the icon's badge, counter is shown at the end unless null.
     */
    public static UItem of(int id, ColorStyle style, int iconResId, CharSequence text, String counter, boolean arrow) {
        // The settings ride in UItem's general fields: object holds the badge style, subtext the
        // counter and checked the arrow flag. bindView and contentsEquals read these same fields
        // back.
        UItem item = UItem.ofFactory(RowFactory.class);
        item.id = id;
        item.object = style;
        item.iconResId = iconResId;
        item.text = text;
        item.subtext = counter;
        item.checked = arrow;
        return item;
    }

    @Override
    public RowView createView(Context context, GlassRecyclerView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
        return new RowView(context, resourcesProvider);
    }

    /**
     * Unpacks the fields that of filled. divider comes from the adapter, so the separator line
     * follows the row's place in the list rather than the item.
     */
    @Override
    public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
        ((RowView) view).set((ColorStyle) item.object, item.iconResId, item.text, item.subtext, item.checked, divider);
    }

    /**
     * The style is compared by identity, so two different ColorStyle objects count as a change
     * even if they give the same colour. Text and counter compare by content, with two nulls
     * equal.
     */
    @Override
    public boolean contentsEquals(UItem oldItem, UItem newItem) {
        return oldItem.object == newItem.object && oldItem.iconResId == newItem.iconResId && oldItem.checked == newItem.checked
                && TextUtils.equals(oldItem.text, newItem.text) && TextUtils.equals(oldItem.subtext, newItem.subtext);
    }

    /**
     * The badge, chevron and bottom divider are painted straight onto the row's canvas. The fields
     * below hold what the last set call asked for.
     */
    public static class RowView extends FrameLayout {
        private final Theme.ResourcesProvider resourcesProvider;
        private final TextView textView;
        private final TextView counterView;
        /**
         * Shared by the badge, chevron and divider; each drawing block sets its own style and
         * colour.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Drawable icon;
        private int badgeColor;
        private boolean arrow;
        private boolean divider;

        RowView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            // A FrameLayout skips onDraw by default; without this the badge, chevron and divider
            // would not appear.
            setWillNotDraw(false);
            boolean rtl = LocaleController.isRTL;
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity((rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
            // The label spans the row with 64dp on the badge side and 90dp on the other, leaving
            // room for the counter and chevron at the end. The insets swap in RTL.
            addView(textView, LayoutHelper.createFrame(-1, -1, Gravity.FILL, rtl ? 90 : 64, 0, rtl ? 64 : 90, 0));
            counterView = new TextView(context);
            counterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            counterView.setTypeface(AndroidUtilities.bold());
            counterView.setTextColor(0xffffffff);
            counterView.setGravity(Gravity.CENTER);
            counterView.setMinWidth(AndroidUtilities.dp(22));
            counterView.setPadding(AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6), 0);
            // The counter sits 36dp in from the end edge, inside the chevron at 20dp. It is 22dp
            // tall and set gives it an 11dp corner radius, so with its 22dp minimum width a single
            // digit shows in a circle.
            addView(counterView, LayoutHelper.createFrame(-2, 22, (rtl ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL, 36, 0, 36, 0));
        }

        void set(ColorStyle style, int iconResId, CharSequence text, CharSequence counter, boolean arrow, boolean divider) {
            // A null style falls back to the theme accent colour.
            badgeColor = style != null ? style.getColor() : Theme.getColor(Theme.key_accent, resourcesProvider);
            // mutate gives this row its own drawable state, so the white tint set in onDraw does
            // not carry over to other users of the same resource. An id of 0 means no icon.
            icon = iconResId != 0 ? getContext().getResources().getDrawable(iconResId).mutate() : null;
            textView.setText(text);
            counterView.setText(counter);
            // An empty or null counter hides the view entirely so it takes no space.
            counterView.setVisibility(TextUtils.isEmpty(counter) ? GONE : VISIBLE);
            counterView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(11), Theme.getColor(Theme.key_accent, resourcesProvider)));
            this.arrow = arrow;
            this.divider = divider;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is forced to 50dp whatever the parent offers; width follows the parent's
            // spec.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(50), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            boolean rtl = LocaleController.isRTL;
            float size = AndroidUtilities.dp(30);
            // The 30dp badge starts 20dp from the start edge, so its centre is 35dp in. For a
            // 360dp wide row in RTL that is 325dp from the left.
            float cx = rtl ? getWidth() - AndroidUtilities.dp(20) - size / 2 : AndroidUtilities.dp(20) + size / 2, cy = getHeight() / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(badgeColor);
            canvas.drawCircle(cx, cy, size / 2, paint);
            if (icon != null) {
                int half = AndroidUtilities.dp(10);
                icon.setTint(0xffffffff);
                // The icon gets a 20dp square centred on the badge.
                icon.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
                icon.draw(canvas);
            }
            int secondary = Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
            // paint is shared by all three shapes, so each block sets its style first; otherwise
            // the chevron would inherit FILL, or the divider STROKE.
            if (arrow) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(AndroidUtilities.dp(1.6f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(secondary);
                // The chevron tip sits 20dp from the end edge. d is negative in RTL, so the two
                // 5dp-high strokes open towards the label and the tip points at the end edge
                // either way.
                float ax = rtl ? AndroidUtilities.dp(20) : getWidth() - AndroidUtilities.dp(20), d = AndroidUtilities.dp(4) * (rtl ? -1 : 1);
                canvas.drawLine(ax - d, cy - AndroidUtilities.dp(5), ax, cy, paint);
                canvas.drawLine(ax, cy, ax - d, cy + AndroidUtilities.dp(5), paint);
            }
            if (divider) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), 0.1f));
                int inset = AndroidUtilities.dp(64);
                // A one-pixel line along the bottom edge, indented 64dp from the start side so it
                // begins under the label, drawn in the text colour at 10% alpha.
                canvas.drawRect(rtl ? 0 : inset, getHeight() - 1, getWidth() - (rtl ? inset : 0), getHeight(), paint);
            }
        }
    }
}
