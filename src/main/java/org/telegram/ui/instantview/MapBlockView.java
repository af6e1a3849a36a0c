/*
 * Renders an instant-view map block as a list row: a static map image with a centered pin, and an
 * editable caption under it. The factory's bindView calls bindRow, which stores the row and
 * listener, refreshes the caption and asks for the map image. onMeasure derives the map height
 * from the block's w/h, and onLayout places the image receiver, the tap overlay and the caption
 * editor. onLayout then asks for the image again now that sizes are known, and lastMapKey drops
 * repeat requests for the same coordinates and dp size. Caption editor events and overlay taps are
 * relayed to the MapBlockListener.
 */
package org.telegram.ui.instantview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.StaticMapRequest;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ListCell;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;

/**
 * pageBlockMap — static map with a pin, with an editable caption below the map.
 * Taps on the map are passed to the {@link MapBlockListener}.
 */
public class MapBlockView extends PageBlockCell implements Theme.ColorKeysProvider, ListCell.CaptionOwner, TouchableBlock {

    /**
     * Host callbacks, passed in through the item's object2; each call site in this class checks
     * the listener for null before using it.
     */
    public interface MapBlockListener {
        void onCaptionFocusChanged(CaptionEditText editText, boolean focused);

        ListCell.LayoutInfo getLayoutInfo();

        void onLinkClicked(CharSequence link);

        void onCaptionSelectionChanged(PageBlockItem row, int start, int end);

        void onCaptionUpdated(PageBlockItem row);

        boolean canEditCaption(PageBlockItem row);

        void onCaptionEditStart(PageBlockItem row);

        void onRowLongClick(PageBlockItem row);

        void onMapClicked(PageBlockItem row);
    }

    /**
     * Selects the MessagesController whose map provider is used and the account passed to map URL
     * formatting.
     */
    private final int accountNum;
    private final Theme.ResourcesProvider resourcesProvider;

    /**
     * Set in onMeasure and read by onLayout, onDraw and updateMapImage; it stays zero until the
     * first measure, which makes updateMapImage return without requesting anything.
     */
    private int mapHeight;

    private final ImageReceiver imageReceiver;
    /**
     * Copied from MessagesController on each new image request; the value 2 selects the
     * StaticMapRequest path here and the extra overlay drawing in onDraw.
     */
    private int mapProvider;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Tints the map area while the row's adapter position is inside the listener's selection
     * range.
     */
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint captionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    // Transparent view over the map that receives taps
    private final View clickOverlay;
    /**
     * Mutated so the color filter set in updateColors stays on this instance and does not reach
     * other drawables loaded from the same resource.
     */
    private final Drawable pinDrawable;
    /**
     * Loaded lazily on the first draw that has provider 2 and a loaded image.
     */
    private Drawable overlayDrawable;

    private final PageCaptionEditor captionLayout;

    private MapBlockListener listener;

    /** Last map key used to prevent re-loading the same image. */
    private String lastMapKey;

    /**
     * Returns null when no row is bound or the block is of another type; callers treat null as "no
     * map".
     */
    private TL_iv.pageBlockMap getMap() {
        if (row != null && row.block instanceof TL_iv.pageBlockMap) {
            return (TL_iv.pageBlockMap) row.block;
        }
        return null;
    }

    /**
     * Only a TL_geoPoint counts; any other geo value gets the background and pin but no image.
     */
    public static boolean isGeoMap(TL_iv.pageBlockMap map) {
        return map != null && map.geo instanceof TLRPC.TL_geoPoint;
    }

    private boolean hasGeoMap() {
        return isGeoMap(getMap());
    }

    /**
     * The start bound is exclusive and the end bound inclusive: with start 3 and end 5, positions
     * 4 and 5 are highlighted and 3 is not. False when there is no listener, no range, no
     * RecyclerView parent, or a negative adapter position.
     */
    private boolean isPositionInRange() {
        if (listener == null) return false;
        ListCell.LayoutInfo delegate = listener.getLayoutInfo();
        if (delegate == null || !delegate.hasRange() || !(getParent() instanceof RecyclerView)) {
            return false;
        }

        RecyclerView rv = (RecyclerView) getParent();
        int position = rv.getChildAdapterPosition(this);
        if (position < 0) return false;

        return position > delegate.getRangeStart() && position <= delegate.getRangeEnd();
    }

    /**
     * setWillNotDraw(false) is required because this is a container with child views, and without
     * it onDraw, which paints the map, pin and highlight, would be skipped.
     */
    public MapBlockView(Context context, int account, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.accountNum = account;
        this.resourcesProvider = resourcesProvider;
        setWillNotDraw(false);

        captionPaint.setTextSize(AndroidUtilities.dp(15));
        captionPaint.setTextAlign(Paint.Align.CENTER);

        imageReceiver = new ImageReceiver(this);
        pinDrawable = getContext().getResources().getDrawable(R.drawable.map_pin).mutate();

        // 16dp left and right, 6dp top and 4dp bottom; measure, layout and the highlight all
        // offset from these paddings.
        setBlockPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(6), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
        // Overlay view that sits above the paint surface to capture taps
        clickOverlay = new View(context);
        clickOverlay.setOnClickListener(this::onRowClick);
        // The frame params are nominal: onMeasure and onLayout give the overlay the exact map
        // rectangle.
        addView(clickOverlay, LayoutHelper.createFrame(-1, -2, Gravity.TOP | Gravity.LEFT));

        // Caption editor
        captionLayout = new PageCaptionEditor(context, resourcesProvider, new PageCaptionEditor.CaptionDelegate() {
            @Override
            public void onFocusChanged(CaptionEditText editText, boolean b) {
                if (listener != null) {
                    listener.onCaptionFocusChanged(editText, b);
                }
            }

            @Override
            public void onEditingFinished() {
                if (listener != null) {
                    listener.onCaptionUpdated(row);
                }
            }

            // Text-change events from the editor are forwarded to the listener as onLinkClicked.
            @Override
            public void onTextChanged(CharSequence link) {
                if (listener != null) listener.onLinkClicked(link);
            }

            @Override
            public ListCell.LayoutInfo getSelectedRenderer() {
                return listener != null ? listener.getLayoutInfo() : null;
            }

            @Override
            public ListCell.CaptionOwner getSelectionInfo() {
                return MapBlockView.this;
            }

            @Override
            public PageBlockItem getCaptionHolder() {
                return MapBlockView.this.row;
            }

            // The editor may intercept actions only when the listener allows editing of this row.
            @Override
            public boolean shouldInterceptAction() {
                return listener != null && listener.canEditCaption(row);
            }

            @Override
            public void onSelectionChanged(int start, int end) {
                if (listener != null) {
                    listener.onCaptionSelectionChanged(row, start, end);
                }
            }

            // Forwarded to the listener as onRowLongClick.
            @Override
            public void onTextEdited() {
                if (listener != null) {
                    listener.onRowLongClick(row);
                }
            }

            // Forwarded to the listener as onCaptionEditStart.
            @Override
            public void onEditCommitted() {
                if (listener != null) {
                    listener.onCaptionEditStart(row);
                }
            }
        });
        // The edit text is a real child so it gets touches and focus; layoutEditor positions it
        // below the map.
        addView(captionLayout.editText, LayoutHelper.createFrame(-2, -2, Gravity.TOP | Gravity.LEFT));

        // Runs after captionLayout is assigned, so its theme is applied too, and all colors are
        // set before the first draw.
        updateColors();
    }

    // ──────────────────────────────────────────────────────────────
    // Binding
    // ──────────────────────────────────────────────────────────────

    @Override
    protected int getExtraTopPadding() {
        return 0;
    }

    /**
     * Clearing lastMapKey makes the next updateMapImage send a request even when the key is
     * unchanged. The size used here may be left from an earlier binding; requestLayout leads to
     * onLayout, which calls updateMapImage again with the new size.
     */
    public void bindRow(PageBlockItem row, MapBlockListener listener) {
        this.row = row;
        this.listener = listener;

        bindTextLayoutInfo(row);

        lastMapKey = null; // force reload
        captionLayout.refreshText();

        updateMapImage();
        requestLayout();
        invalidate();
    }

    /**
     * The key is reset so the image is requested again once the receiver has been detached and
     * reattached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        imageReceiver.onAttachedToWindow();
        lastMapKey = null;
        updateMapImage();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageReceiver.onDetachedFromWindow();
    }

    // ──────────────────────────────────────────────────────────────
    // Measure / Layout / Draw
    // ──────────────────────────────────────────────────────────────

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Worked example at density 3 with width 1080: paddings of 48px each give contentWidth 984
        // and maxW 888. A block of 600x400 gives 888*400/600 = 592, which stays inside the
        // 360..1260px clamp.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int containerLeft = getPaddingLeft();
        int containerRight = getPaddingRight();
        int contentWidth = Math.max(0, width - containerLeft - containerRight);

        TL_iv.pageBlockMap mapBlock = getMap();
        if (mapBlock != null && mapBlock.w > 0 && mapBlock.h > 0) {
            // On very narrow rows maxW can be negative; the result is then raised to the 120dp
            // minimum.
            int maxW = contentWidth - AndroidUtilities.dp(32);
            // The long multiply keeps maxW*h from overflowing int before the division.
            int calculatedHeight = (int) ((long) maxW * mapBlock.h / mapBlock.w);
            calculatedHeight = Math.min(calculatedHeight, AndroidUtilities.dp(420));
            calculatedHeight = Math.max(calculatedHeight, AndroidUtilities.dp(120));
            mapHeight = calculatedHeight;
        } else {
            // Without valid w/h the map gets 200dp minus the vertical padding, e.g. 600-18-12 =
            // 570px at density 3.
            mapHeight = AndroidUtilities.dp(200) - getPaddingTop() - getPaddingBottom();
        }

        // The caption's height is stacked under the map in the measured height.
        int captionHeight = captionLayout.measureEditor(containerLeft, containerRight, width);

        // The overlay is measured to exactly the map rectangle so it catches only taps on the map.
        clickOverlay.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mapHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, getPaddingTop() + mapHeight + captionHeight + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int containerLeft = getPaddingLeft();
        int containerRight = getPaddingRight();
        int width = right - left;
        int contentWidth = Math.max(0, width - containerLeft - containerRight);

        // The image bounds match the overlay rectangle; onDraw uses them for the background, pin
        // and overlay positions.
        imageReceiver.setImageCoords(containerLeft, getPaddingTop(), contentWidth, mapHeight);

        clickOverlay.layout(containerLeft, getPaddingTop(),
                containerLeft + contentWidth, getPaddingTop() + mapHeight);

        // The caption starts right at the bottom edge of the map.
        captionLayout.layoutEditor(containerLeft, containerRight, width, getPaddingTop() + mapHeight);

        // Reload the map if its size changed
        updateMapImage();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Caption text is drawn after the children, so it lands on top of the edit text and the
        // overlay view.
        super.dispatchDraw(canvas);
        captionLayout.drawText(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint order: background, then pin, then the map image. The pin is therefore what shows
        // while no image is loaded, and non-geo blocks only ever show background and pin.
        TL_iv.pageBlockMap mapBlock = getMap();
        if (mapBlock != null) {
            canvas.drawRect(imageReceiver.getImageX(), imageReceiver.getImageY(), imageReceiver.getImageX2(), imageReceiver.getImageY2(), backgroundPaint);

            int cx = (int) imageReceiver.getCenterX();
            int cy = (int) imageReceiver.getCenterY();

            if (pinDrawable != null) {
                int pinLeft = cx - pinDrawable.getIntrinsicWidth() / 2;
                int pinTop = cy - pinDrawable.getIntrinsicHeight() / 2;
                pinDrawable.setBounds(pinLeft, pinTop, pinLeft + pinDrawable.getIntrinsicWidth(), pinTop + pinDrawable.getIntrinsicHeight());
                pinDrawable.draw(canvas);
            }

            if (hasGeoMap()) {
                imageReceiver.draw(canvas);

                // The overlay is scaled to 80% and its bottom edge sits at the map center.
                // Example: 100x120 intrinsic becomes 80x96, drawn at (cx-40, cy-96). Its alpha
                // follows the image's current fade-in alpha.
                if (mapProvider == 2 && imageReceiver.hasImage()) {
                    if (overlayDrawable == null) {
                        overlayDrawable = getContext().getResources().getDrawable(R.drawable.map_overlay).mutate();
                    }
                    float scale = 0.8f;
                    int w = (int) (overlayDrawable.getIntrinsicWidth() * scale);
                    int h = (int) (overlayDrawable.getIntrinsicHeight() * scale);
                    int x = (int) (imageReceiver.getCenterX() - w / 2f);
                    int y = (int) (imageReceiver.getCenterY() - h);

                    overlayDrawable.setAlpha((int) (imageReceiver.getCurrentAlpha() * 255));
                    overlayDrawable.setBounds(x, y, x + w, y + h);
                    overlayDrawable.draw(canvas);
                }
            }
        }

        // The highlight is painted last so it covers the whole map area, image included.
        if (isPositionInRange()) {
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getPaddingTop() + mapHeight, dividerPaint);
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Internal
    // ──────────────────────────────────────────────────────────────

    private void onRowClick(View view) {
        // Ignores taps until both a row and a listener are bound.
        if (row == null || listener == null) return;
        listener.onMapClicked(row);
    }

    /**
     * A non-geo block clears both the image and the key. An unsized view returns before the key is
     * stored, so a later layout pass can still send the request.
     */
    private void updateMapImage() {
        TL_iv.pageBlockMap mapBlock = getMap();
        if (!isGeoMap(mapBlock)) {
            imageReceiver.setImageBitmap(null);
            lastMapKey = null;
            return;
        }

        int imageWidth = getMeasuredWidth();
        int imageHeight = mapHeight;

        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }

        // Pixels are converted to dp for the request, e.g. 1080x592px at density 3 becomes
        // 360x197.
        float q = AndroidUtilities.density;
        int w = (int) (imageWidth / q);
        int h = (int) (imageHeight / q);
        int safeZoom = 15;

        // Coordinates plus dp size form the key, so a size change alone triggers a new request
        // while repeat layouts at the same size do not.
        String key = mapBlock.geo.lat + "_" + mapBlock.geo._long + "_" + w + "x" + h;
        if (key.equals(lastMapKey)) return;
        lastMapKey = key;

        // The provider is read again on every new request, so a changed setting applies on the
        // next reload.
        MessagesController controller = MessagesController.getInstance(accountNum);
        mapProvider = controller.mapProvider;

        if (mapProvider == 2) {
            // The scale is ceil(density) capped at 2: density 3 or 1.5 gives 2, density 1 gives 1.
            StaticMapRequest request = StaticMapRequest.create(mapBlock.geo, w, h, safeZoom, Math.min(2, (int) Math.ceil(q)));
            imageReceiver.setImage(ImageLocation.getForWebFile(request), null, null, null, null, 0);
        } else {
            // Other providers load from a URL built by formatMapUrl with the same dp size and zoom
            // 15.
            String url = AndroidUtilities.formatMapUrl(accountNum, mapBlock.geo.lat, mapBlock.geo._long, w, h, true, safeZoom, -1);
            imageReceiver.setImageUrl(url, null, null, null, 0L);
        }
    }

    @Override
    public void updateColors() {
        backgroundPaint.setColor(Theme.getColor(Theme.key_blockBackground, resourcesProvider));
        strokePaint.setColor(Theme.getColor(Theme.key_blockStroke, resourcesProvider));
        dividerPaint.setColor(Theme.getColor(Theme.key_selectionHighlight, resourcesProvider));
        captionPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), 0.5f));

        // SRC_IN recolors the pin's opaque pixels to the gray text color at half alpha, keeping
        // its shape.
        pinDrawable.setColorFilter(new PorterDuffColorFilter(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), 0.5f), PorterDuff.Mode.SRC_IN));

        if (captionLayout != null) {
            captionLayout.applyTheme();
        }
    }

    @Override
    public void addColorKeys(HashSet<Integer> colorKeys) {
        // Lists the color keys read by updateColors.
        colorKeys.add(Theme.key_blockBackground);
        colorKeys.add(Theme.key_blockStroke);
        colorKeys.add(Theme.key_selectionHighlight);
        colorKeys.add(Theme.key_windowBackgroundWhiteGrayText);
    }

    // ──────────────────────────────────────────────────────────────
    // CaptionOwner implementation
    // ──────────────────────────────────────────────────────────────

    @Override
    public boolean hitTestCaption(int x, int y) {
        // Hit-testing is delegated to the editor's text bounds.
        return captionLayout.isPointOverText(x, y);
    }

    @Override
    public void clearCaptionFocus() {
        // Clearing focus is done by saving the editor's text.
        captionLayout.saveText();
    }

    @Override
    public CaptionEditText getCaptionEditText() {
        return captionLayout.editText;
    }

    @Override
    public PageBlockItem getRow() {
        return row;
    }

    @Override
    public void collectTextSpans(ArrayList<Object> result) {
        captionLayout.collectTextItems(result);
    }

    /**
     * The static block registers one factory instance when the class is initialized.
     */
    public static final class MapBlockFactory extends UItem.ItemFactory {
        static {
            register(new MapBlockFactory());
        }

        @Override
        public MapBlockView createView(Context context, GlassRecyclerView list, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new MapBlockView(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView state) {
            MapBlockView mapView = (MapBlockView) view;
            // The casts depend on object and object2 being set as newItem sets them; items built
            // any other way would fail here.
            mapView.bindRow((PageBlockItem) item.object, (MapBlockListener) item.object2);
        }

        @Override
        public boolean isClickable() {
            // Not clickable at list level; map taps are handled by the overlay view instead.
            return false;
        }

        /**
         * Stores the row and listener in the item fields that bindView reads back.
         */
        public static UItem newItem(PageBlockItem row, MapBlockListener listener) {
            UItem item = UItem.ofFactory(MapBlockFactory.class);
            item.object = row;
            item.object2 = listener;
            return item;
        }
    }
}
