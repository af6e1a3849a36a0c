/*
 * Turns a message's page blocks into a tree of items and keeps their geometry and text.
 * setMessageObject builds the top-level items through addItems: text items from collectTexts, a
 * group per details block, and factory-made items for embeds. It lists every item in blockItems,
 * then updateLayout places them and refills textLines and textLineOffsets with the lines currently
 * shown. draw and onTouchEvent walk only the top-level items, shifting the canvas or event by
 * sidePadding and margins, and a group passes both on to its children. Attaching sets hostView on
 * every listed item.
 */
package org.telegram.messenger;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.tgnet.tl.TL_iv;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ListCell;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Lays out the rich content of a message (its page blocks) inside a message cell: text blocks as
 * styled layouts, details blocks as groups that open and close, embedded widgets as their own
 * items. Keeps the laid-out text lines, in document order, with their offsets in the cell's text.
 */
public class BlockHostCell {

    /**
     * Marks the text laid out for one rich text node (the whole block at its top), from textOffset
     * on, and draws its style (bold, italic, monospace, underline, strike, link).
     */
    public static class StyleSpan extends MetricAffectingSpan {
        /**
         * The rich text node the span was made for, and where the spanned text starts inside that
         * node's full text; spans made by appendRich have offset 0.
         */
        public final TL_iv.RichText richText;
        public final int textOffset;
        private final int flags;

        /**
         * Bit flags combined with OR, e.g. BOLD | ITALIC = 3 asks for both; a span with flags 0
         * changes nothing and only marks its node.
         */
        static final int BOLD = 1, ITALIC = 2, MONO = 4, UNDERLINE = 8, STRIKE = 16, LINK = 32, MARKED = 64;

        StyleSpan(TL_iv.RichText richText, int textOffset, int flags) {
            this.richText = richText;
            this.textOffset = textOffset;
            this.flags = flags;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Only a font flag rebuilds the typeface. The paint's current style bits are kept and
            // bold or italic added, so spans over the same characters add up rather than replace
            // each other; MONO swaps the family to monospace and keeps those bits.
            if ((flags & (BOLD | ITALIC | MONO)) != 0) {
                Typeface base = (flags & MONO) != 0 ? Typeface.MONOSPACE : paint.getTypeface();
                int style = (paint.getTypeface() != null ? paint.getTypeface().getStyle() : 0) | ((flags & BOLD) != 0 ? Typeface.BOLD : 0) | ((flags & ITALIC) != 0 ? Typeface.ITALIC : 0);
                paint.setTypeface(Typeface.create(base, style));
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // Drawing needs the same typeface as measuring, so the measure changes are applied
            // first; a link is both underlined and drawn in the paint's linkColor.
            updateMeasureState(paint);
            if ((flags & UNDERLINE) != 0 || (flags & LINK) != 0) {
                paint.setUnderlineText(true);
            }
            if ((flags & STRIKE) != 0) {
                paint.setStrikeThruText(true);
            }
            if ((flags & LINK) != 0) {
                paint.setColor(paint.linkColor);
            }
            // Marked text keeps its text color and gets a fixed background color behind it.
            if ((flags & MARKED) != 0) {
                paint.bgColor = 0x40ffd84c;
            }
        }
    }

    /** One block of the content; positioned by the host, drawn and touched in its own coordinates. */
    public abstract static class BlockItem {
        /**
         * The host that owns the item; parent is the enclosing details group, or null at the top
         * level.
         */
        public final BlockHostCell host;
        public GroupItem parent;
        /**
         * Space around the content; every height getter adds its top and bottom.
         */
        protected final Rect margins;
        /**
         * Width the item's content is laid out to, without the host's side padding.
         */
        protected int contentWidth;
        /** The view the host is shown in, while it is attached. */
        protected View hostView;
        /** Index in host.textLines of the item's first text line. */
        protected int row;
        /** The item's content origin in content coordinates, set by the host's layout. */
        protected int blockX;
        protected int blockY;
        /**
         * Top of the item's outer box, margins included, relative to the start of the list it sits
         * in: the content top for top-level items, the space under the title for a group's
         * children.
         */
        int y;
        /**
         * Read by the host's draw, and only for top-level items.
         */
        private boolean highlighted;

        public BlockItem(BlockHostCell host, Rect margins, int width) {
            this.host = host;
            // A null margin becomes an empty Rect, so the getters need no null check.
            this.margins = margins != null ? margins : new Rect();
            this.contentWidth = width;
        }

        protected void onAttached() {
        }

        protected void onDetached() {
        }

        protected abstract void drawContent(Canvas canvas);

        /**
         * Gets events in the item's content coordinates; its result is passed back as the host's
         * result.
         */
        protected boolean onTouch(MotionEvent event) {
            return false;
        }

        /** The text lines the item shows (for selection and quotes), or null. */
        protected ListCell.TextLine[] getTextLines() {
            return null;
        }

        /** Height with margins. */
        public abstract int getTotalHeight();

        public boolean isTouchActive() {
            return false;
        }

        /** True when the item spans the whole bubble, with no side margins. */
        public boolean isEdgeToEdge() {
            // Text and group items get side margins of 0 from addItems, so this is true for them.
            return margins.left == 0 && margins.right == 0;
        }

        public void setHighlighted(boolean value) {
            // Redraws only on a real change; the tint itself is painted by the host's draw.
            if (highlighted != value) {
                highlighted = value;
                host.invalidate();
            }
        }

        /**
         * True when the item is attached to no view: the host is detached, or a relayout replaced
         * the item (a closed group above it does not detach it).
         */
        public boolean isDetached() {
            return hostView == null;
        }
    }

    /** A details block: its title, and its children shown only while it is open. */
    public static class GroupItem extends BlockItem {
        /**
         * A bold text item with no margins, drawn at the group's content origin.
         */
        final TextItem title;
        /**
         * The details block's items in order, each built with this group as its parent.
         */
        final ArrayList<BlockItem> children = new ArrayList<>();
        private boolean expanded;

        GroupItem(BlockHostCell host, Rect margins, int width, TL_iv.pageBlockDetails block) {
            super(host, margins, width);
            // Starts open or closed as the block says; later toggles are not written back to the
            // block.
            expanded = block.open;
            title = new TextItem(host, new Rect(), width, block.title, StyleSpan.BOLD);
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean value) {
            if (expanded != value) {
                expanded = value;
                // A toggle changes the group's height and which text lines are shown, so the whole
                // host is laid out again.
                host.invalidateLayout();
            }
        }

        @Override
        protected void drawContent(Canvas canvas) {
            // Children are stacked under the title, each shifted by its own left and top margin
            // and followed at its full total height, the same arithmetic getTotalHeight and
            // placeItems use.
            title.drawContent(canvas);
            if (expanded) {
                int top = title.getTotalHeight();
                for (BlockItem child : children) {
                    canvas.save();
                    canvas.translate(child.margins.left, top + child.margins.top);
                    child.drawContent(canvas);
                    canvas.restore();
                    top += child.getTotalHeight();
                }
            }
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            // The event is in the group's content coordinates. Every action over the title is
            // taken, but only ACTION_UP toggles, so one tap gives one toggle.
            if (event.getY() < title.getTotalHeight()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setExpanded(!expanded);
                }
                return true;
            }
            // A closed group's children are not on screen, so touches below the title go nowhere.
            if (!expanded) {
                return false;
            }
            int top = title.getTotalHeight();
            for (BlockItem child : children) {
                int height = child.getTotalHeight();
                if (event.getY() >= top && event.getY() < top + height) {
                    // Moves the event into the child's content coordinates: with top 50 and a
                    // child top margin of 6, a touch at y 60 reaches the child at y 4. The finally
                    // block shifts it back even if the child throws, since the event belongs to
                    // the caller.
                    event.offsetLocation(-child.margins.left, -top - child.margins.top);
                    try {
                        return child.onTouch(event);
                    } finally {
                        event.offsetLocation(child.margins.left, top + child.margins.top);
                    }
                }
                top += height;
            }
            return false;
        }

        @Override
        public int getTotalHeight() {
            // Example: margins 6 and 6, title 40 and two children of 30 give 112 when open and 52
            // when closed.
            int height = margins.top + title.getTotalHeight() + margins.bottom;
            if (expanded) {
                for (BlockItem child : children) {
                    height += child.getTotalHeight();
                }
            }
            return height;
        }
    }

    /** A piece of text laid out to the host's width. */
    static class TextItem extends BlockItem implements ListCell.TextLine {
        final TL_iv.RichText richText;
        final int style;
        StaticLayout layout;

        TextItem(BlockHostCell host, Rect margins, int width, TL_iv.RichText richText, int style) {
            super(host, margins, width);
            this.richText = richText;
            this.style = style;
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            // Bold text, which covers headings and group titles, is set one step larger: 17dp
            // against 16dp.
            paint.setTextSize(AndroidUtilities.dp((style & StyleSpan.BOLD) != 0 ? 17 : 16));
            paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, host.resourcesProvider()));
            paint.linkColor = Theme.getColor(Theme.key_windowBackgroundWhiteLinkText, host.resourcesProvider());
            // Built from offset 0 into a throwaway map, so the layout always shows the node's
            // whole text.
            SpannableStringBuilder text = new SpannableStringBuilder(host.buildText(richText, 0, new IdentityHashMap<>()));
            // The block style covers the whole text; inline styles from buildText sit on top of
            // it.
            if (style != 0) {
                text.setSpan(new StyleSpan(richText, 0, style), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // Width is kept at least 1 so a content width of zero or less still gives a layout.
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width)).build();
        }

        @Override
        protected void drawContent(Canvas canvas) {
            layout.draw(canvas);
        }

        @Override
        protected ListCell.TextLine[] getTextLines() {
            // The item is its own single text line entry.
            return new ListCell.TextLine[]{this};
        }

        @Override
        public int getTotalHeight() {
            return margins.top + layout.getHeight() + margins.bottom;
        }

        @Override
        public Layout getLayout() {
            return layout;
        }

        @Override
        public int getRow() {
            return row;
        }

        @Override
        public int getX() {
            return blockX;
        }

        @Override
        public int getY() {
            return blockY;
        }
    }

    /** A button drawn inside another view: its label centered on a rounded background. */
    public static class Host {
        /**
         * Set by the caller before draw; the background and the label's centering use it, not
         * getPreferredWidth.
         */
        public int width;
        private final StaticLayout label;
        private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Runnable invalidate;
        private final RectF rect = new RectF();
        private View attachedView;
        private boolean pressed;

        Host(StaticLayout label, int backgroundColor, Runnable invalidate) {
            this.label = label;
            this.invalidate = invalidate;
            background.setColor(backgroundColor);
        }

        public int getPreferredWidth() {
            // The label's first line rounded up, plus 32dp of padding, 16dp a side when centered.
            return (int) Math.ceil(label.getLineWidth(0)) + AndroidUtilities.dp(32);
        }

        public int getContentHeight() {
            // Never under 36dp; a taller label gets 8dp above and below.
            return Math.max(AndroidUtilities.dp(36), label.getHeight() + AndroidUtilities.dp(16));
        }

        public void setPressed(boolean value) {
            // Redraws through the callback only on change, and only when one was given.
            if (pressed != value) {
                pressed = value;
                if (invalidate != null) {
                    invalidate.run();
                }
            }
        }

        public void attach(View view) {
            attachedView = view;
        }

        public void draw(Canvas canvas) {
            int height = getContentHeight();
            rect.set(0, 0, width, height);
            int alpha = background.getAlpha();
            // Pressed dims the background to three quarters of its alpha, e.g. 255 becomes 191;
            // the alpha is restored right after, so repeated frames don't keep dimming it.
            if (pressed) {
                background.setAlpha(alpha * 3 / 4);
            }
            canvas.drawRoundRect(rect, AndroidUtilities.dp(8), AndroidUtilities.dp(8), background);
            background.setAlpha(alpha);
            float lineWidth = label.getLineWidth(0);
            canvas.save();
            // Centers the label, then clips it to the button less 8dp on each side. Example: width
            // 200 and line width 100 translate by 50, and the clip runs from -50 + 8dp to 150 -
            // 8dp, which is 8dp to 200 - 8dp in button coordinates.
            canvas.translate((width - lineWidth) / 2f, (height - label.getHeight()) / 2f);
            canvas.clipRect(-(width - lineWidth) / 2f + AndroidUtilities.dp(8), 0, lineWidth + (width - lineWidth) / 2f - AndroidUtilities.dp(8), label.getHeight());
            label.draw(canvas);
            canvas.restore();
        }
    }

    /** A drawer for one page button no wider than maxWidth, in the theme's button colors. */
    public static Host createButton(int currentAccount, int maxWidth, Theme.ResourcesProvider resourcesProvider, TL_keyboard.PageButton button, Runnable invalidate) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(AndroidUtilities.dp(15));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Theme.getColor(Theme.key_buttonText, resourcesProvider));
        // The label keeps the button text's inline styles; buildStyledText needs no host, so this
        // static factory can use it.
        CharSequence text = buildStyledText(button.text, 0, new IdentityHashMap<>());
        // Label width is the measured text width capped at maxWidth less the 32dp
        // getPreferredWidth adds, and never below 1. Example where 32dp is 64: maxWidth 300 and
        // text measuring 500 give 236, and the single line is ellipsized at its end to fit.
        int width = Math.max(1, Math.min(maxWidth - AndroidUtilities.dp(32), (int) Math.ceil(paint.measureText(text, 0, text.length()))));
        StaticLayout label = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setMaxLines(1)
                .setEllipsize(android.text.TextUtils.TruncateAt.END).build();
        return new Host(label, Theme.getColor(Theme.key_buttonBackground, resourcesProvider), invalidate);
    }

    public MessageObject messageObject;
    public TL_iv.RichMessage richMessage;
    /** Every item in document order, those inside details groups included (after their group). */
    public final ArrayList<BlockItem> blockItems = new ArrayList<>();
    /** The top-level items: laid out, drawn and touched from here. */
    private final ArrayList<BlockItem> roots = new ArrayList<>();
    /**
     * Each shown text line in document order; textLineOffsets holds, at the same index, where that
     * line starts in one text made of all lines joined with one separator character.
     */
    public final ArrayList<ListCell.TextLine> textLines = new ArrayList<>();
    public final ArrayList<Integer> textLineOffsets = new ArrayList<>();
    /** Space between the bubble's edge and the content. */
    public int sidePadding = AndroidUtilities.dp(10);

    /** Makes the item that shows an embedded page block (a widget), or null to leave it out. */
    public interface EmbedFactory {
        BlockItem create(BlockHostCell host, Rect margins, int width, TL_iv.pageBlockEmbed block, boolean fullWidth);
    }

    /**
     * Target of requestLayout and invalidate, and the view the items are reattached to after
     * setMessageObject.
     */
    private final View cell;
    /**
     * Kept only to hand back through getLayoutController.
     */
    private final Object layoutController;
    private final Theme.ResourcesProvider resourcesProvider;
    private final EmbedFactory embedFactory;
    /**
     * Full width given to setMessageObject; draw uses it for the right edge of the highlight.
     */
    private int width;
    /**
     * Sum of the top-level items' total heights from the last layout.
     */
    private int totalHeight;
    /**
     * Whether onAttachedToWindow ran last; setMessageObject uses it to detach and reattach around
     * a rebuild.
     */
    private boolean attached;
    /**
     * Item chosen at ACTION_DOWN; the rest of the gesture goes to it.
     */
    private BlockItem touchedItem;
    /**
     * Made on the first highlighted draw and reused.
     */
    private Paint highlightPaint;

    /**
     * cell: the message cell that shows the content; layoutController: the cell's relayout helper,
     * handed to items that change size; embedFactory makes the items of embedded blocks.
     */
    public BlockHostCell(View cell, Object layoutController, Theme.ResourcesProvider resourcesProvider, EmbedFactory embedFactory) {
        this.cell = cell;
        this.layoutController = layoutController;
        this.resourcesProvider = resourcesProvider;
        this.embedFactory = embedFactory;
    }

    /** The message cell, as the caller's type (like View.findViewById). */
    @SuppressWarnings("unchecked")
    public <T extends View> T getCell() {
        return (T) cell;
    }

    /** The cell's relayout helper, as the caller's type. */
    @SuppressWarnings("unchecked")
    public <T> T getLayoutController() {
        return (T) layoutController;
    }

    Theme.ResourcesProvider resourcesProvider() {
        return resourcesProvider;
    }

    public boolean isOutgoing() {
        return messageObject != null && messageObject.isOut();
    }

    /** Whether the bubble shows something above the blocks (a forward or reply header). */
    public boolean hasContentAbove() {
        return messageObject != null && (messageObject.messageOwner.fwd_from != null || messageObject.messageOwner.reply_to != null);
    }

    /** Whether the blocks end the bubble (no button rows below them). */
    public boolean isLastBlock() {
        return messageObject == null || !messageObject.hasButtonsRow();
    }

    /** Lays out the message's rich content to the given width. */
    public void setMessageObject(MessageObject messageObject, int width) {
        // Clears the old message's link only if it still points here, so another host that took
        // the message over keeps its link.
        if (this.messageObject != null && this.messageObject.blockHostCell == this) {
            this.messageObject.blockHostCell = null;
        }
        boolean wasAttached = attached;
        // Old items get onDetached and lose hostView before they are dropped; the new ones are
        // attached to the cell afterwards.
        if (wasAttached) {
            onDetachedFromWindow();
        }
        this.messageObject = messageObject;
        this.richMessage = messageObject != null ? messageObject.messageOwner.rich_message : null;
        this.width = width;
        if (messageObject != null) {
            messageObject.blockHostCell = this;
        }
        // Items are rebuilt from scratch on every call.
        roots.clear();
        blockItems.clear();
        if (richMessage != null) {
            // Items are laid out between the side paddings, e.g. width 600 with padding 30 leaves
            // 540.
            int contentWidth = width - sidePadding * 2;
            for (TL_iv.PageBlock block : richMessage.blocks) {
                addItems(block, null, contentWidth, roots);
            }
            // Listed after every item exists, so each group's children are already in place.
            listItems(roots);
        }
        // Runs even with no rich content, clearing the text lines and setting the height to 0.
        updateLayout();
        // Reattaches to the cell, whatever view the host was attached to before.
        if (wasAttached && cell != null) {
            onAttachedToWindow(cell);
        }
    }

    /** blockItems in document order: each group, then its title and its children. */
    private void listItems(ArrayList<BlockItem> items) {
        for (BlockItem item : items) {
            blockItems.add(item);
            if (item instanceof GroupItem) {
                // A group's title follows it and comes before its children, so a walk over
                // blockItems reaches every item, hidden children included.
                blockItems.add(((GroupItem) item).title);
                listItems(((GroupItem) item).children);
            }
        }
    }

    private void addItems(TL_iv.PageBlock block, GroupItem parent, int contentWidth, ArrayList<BlockItem> out) {
        // Groups and text items get 3dp above and below and none at the sides; each text item
        // copies the Rect so no two items share one.
        Rect margins = new Rect(0, AndroidUtilities.dp(3), 0, AndroidUtilities.dp(3));
        BlockItem item = null;
        if (block instanceof TL_iv.pageBlockEmbed) {
            // An embed gets an empty margin Rect; without a factory, or when it returns null, the
            // block is left out.
            item = embedFactory != null ? embedFactory.create(this, new Rect(), contentWidth, (TL_iv.pageBlockEmbed) block, true) : null;
            if (item == null) {
                return;
            }
        } else if (block instanceof TL_iv.pageBlockDetails) {
            TL_iv.pageBlockDetails details = (TL_iv.pageBlockDetails) block;
            GroupItem group = new GroupItem(this, margins, contentWidth, details);
            // the title shows whenever the group does
            group.title.parent = parent;
            // Children go into the group's own list with the group as parent, so details nest
            // inside details as deep as the blocks go.
            for (TL_iv.PageBlock child : details.blocks) {
                addItems(child, group, contentWidth, group.children);
            }
            item = group;
        } else {
            // Any other block gives one text item per non-empty text, all siblings in out: a table
            // with a title and three non-empty cells gives four items, and a block with no text
            // gives none.
            ArrayList<TL_iv.RichText> texts = new ArrayList<>();
            collectTexts(block, texts);
            // Preformatted text is monospace, headings 1 to 6 are bold, everything else is
            // unstyled.
            int style = block instanceof TL_iv.pageBlockPreformatted ? StyleSpan.MONO
                    : block instanceof TL_iv.pageBlockHeading1 || block instanceof TL_iv.pageBlockHeading2 || block instanceof TL_iv.pageBlockHeading3
                    || block instanceof TL_iv.pageBlockHeading4 || block instanceof TL_iv.pageBlockHeading5 || block instanceof TL_iv.pageBlockHeading6 ? StyleSpan.BOLD : 0;
            for (TL_iv.RichText text : texts) {
                TextItem textItem = new TextItem(this, new Rect(margins), contentWidth, text, style);
                textItem.parent = parent;
                out.add(textItem);
            }
            // Text items are already added, so the shared tail below is skipped.
            return;
        }
        item.parent = parent;
        out.add(item);
    }

    /** Recomputes positions and the text lines after items changed size or a group opened. */
    private void updateLayout() {
        textLines.clear();
        textLineOffsets.clear();
        // A one-element array so the recursive placeItems calls share one running offset. Lines of
        // closed groups are dropped from the lists but their lengths stay counted, so a later
        // line's offset is the same whether a group above it is open or closed.
        int[] offset = {0};
        totalHeight = placeItems(roots, sidePadding, 0, offset);
    }

    /** Places items from (originX, originY) of the content down; returns the height they take. */
    private int placeItems(ArrayList<BlockItem> items, int originX, int originY, int[] offset) {
        int top = 0;
        for (BlockItem item : items) {
            // y is relative to this list; blockX and blockY are the item's content origin in host
            // coordinates, margins included.
            item.y = top;
            item.blockX = originX + item.margins.left;
            item.blockY = originY + top + item.margins.top;
            // The index the item's first line will take, read before its lines are added.
            item.row = textLines.size();
            if (item instanceof GroupItem) {
                GroupItem group = (GroupItem) item;
                // The title has no margins, so it shares the group's content origin and row.
                group.title.y = 0;
                group.title.blockX = group.blockX;
                group.title.blockY = group.blockY;
                group.title.row = textLines.size();
                addTextLine(group.title, offset);
                // Where the children's lines start, used to cut them if the group is closed.
                int shownLines = textLines.size();
                // Children are always placed below the title, so their positions and offsets stay
                // current while the group is closed.
                placeItems(group.children, group.blockX, group.blockY + group.title.getTotalHeight(), offset);
                if (!group.isExpanded()) {
                    // The children's lines are cut from both lists together, so the lists keep the
                    // same length.
                    textLines.subList(shownLines, textLines.size()).clear();
                    textLineOffsets.subList(shownLines, textLineOffsets.size()).clear();
                }
            } else {
                ListCell.TextLine[] lines = item.getTextLines();
                for (int i = 0; lines != null && i < lines.length; i++) {
                    addTextLine(lines[i], offset);
                }
            }
            // Advances by the full height, which for a closed group is its margins and title only.
            top += item.getTotalHeight();
        }
        return top;
    }

    private void addTextLine(ListCell.TextLine line, int[] offset) {
        textLines.add(line);
        textLineOffsets.add(offset[0]);
        // The next line starts after this text and one separator: lines Hi and there get offsets 0
        // and 3, and a line after them starts at 9.
        offset[0] += line.getText().length() + 1;
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    /** Items changed size: positions are recomputed and the cell lays itself out again. */
    public void invalidateLayout() {
        // Positions are recomputed at once; the cell then measures again, since the total height
        // may have changed, and redraws.
        updateLayout();
        if (cell != null) {
            cell.requestLayout();
            cell.invalidate();
        }
    }

    void invalidate() {
        if (cell != null) {
            cell.invalidate();
        }
    }

    public void onAttachedToWindow(View view) {
        attached = true;
        // Every listed item gets the view, including titles and children of closed groups.
        for (BlockItem item : blockItems) {
            item.hostView = view;
            item.onAttached();
        }
    }

    public void onDetachedFromWindow() {
        attached = false;
        // onDetached runs while hostView is still set, so an item can still reach its view there.
        for (BlockItem item : blockItems) {
            item.onDetached();
            item.hostView = null;
        }
    }

    /** Draws the items with the content's top left at (0, 0); a highlighted item gets the selector tint. */
    public void draw(Canvas canvas) {
        for (BlockItem item : roots) {
            canvas.save();
            // The item's content goes at sidePadding plus its left margin, and at y plus its top
            // margin.
            canvas.translate(sidePadding + item.margins.left, item.y + item.margins.top);
            item.drawContent(canvas);
            canvas.restore();
            // The tint is drawn over the content, inside the side margins and across the full
            // height with top and bottom margins; only top-level items are checked, so a
            // highlighted child gets no tint here.
            if (item.highlighted) {
                if (highlightPaint == null) {
                    highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                }
                // The color is read on every draw so a theme change shows at once.
                highlightPaint.setColor(Theme.getColor(Theme.key_listSelector, resourcesProvider));
                canvas.drawRect(sidePadding + item.margins.left, item.y, width - sidePadding - item.margins.right, item.y + item.getTotalHeight(), highlightPaint);
            }
        }
    }

    /** Hands a touch (in content coordinates) to the item under it; the item keeps the gesture. */
    public boolean onTouchEvent(MotionEvent event) {
        // The target is picked once per gesture, at ACTION_DOWN, by y alone among top-level items;
        // x is not checked.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchedItem = null;
            for (BlockItem item : roots) {
                if (event.getY() >= item.y && event.getY() < item.y + item.getTotalHeight()) {
                    touchedItem = item;
                    break;
                }
            }
        }
        // Moves and the final UP reach the same item even outside its band; with no target the
        // event is not taken.
        BlockItem item = touchedItem;
        if (item == null) {
            return false;
        }
        // The event is moved into the item's content coordinates and put back in finally, so the
        // caller sees it unchanged.
        float dx = sidePadding + item.margins.left, dy = item.y + item.margins.top;
        event.offsetLocation(-dx, -dy);
        try {
            return item.onTouch(event);
        } finally {
            event.offsetLocation(dx, dy);
            // Clearing after UP or CANCEL means later events without a new ACTION_DOWN reach
            // nothing.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                touchedItem = null;
            }
        }
    }

    /**
     * The text the host lays out for a rich text, from its textOffset-th character on. Each node's
     * range in the returned text goes into spanMap as int[]{start, end}; the whole text carries a
     * StyleSpan for richText.
     */
    public CharSequence buildText(TL_iv.RichText richText, int textOffset, IdentityHashMap spanMap) {
        // Uses none of the host's state; it is the instance form of buildStyledText.
        return buildStyledText(richText, textOffset, spanMap);
    }

    private static CharSequence buildStyledText(TL_iv.RichText richText, int textOffset, IdentityHashMap spanMap) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // appendRich writes the full text with inline spans and puts each node's range into
        // spanMap in full-text positions.
        appendRich(richText, builder, spanMap);
        // Every range in the map moves back by textOffset, entries the caller put in too, so a
        // range starting before the offset turns negative: offset 5 makes [3, 9] into [-2, 4].
        if (textOffset > 0) {
            for (Object key : spanMap.keySet()) {
                int[] range = (int[]) spanMap.get(key);
                range[0] -= textOffset;
                range[1] -= textOffset;
            }
        }
        // The cut point is clamped to the text, so an offset past the end gives empty text, while
        // the ranges were shifted by the unclamped value.
        int from = Math.min(Math.max(0, textOffset), builder.length());
        SpannableStringBuilder result = new SpannableStringBuilder(builder, from, builder.length());
        if (richText != null) {
            // With flags 0 this span styles nothing and only records which node and offset the
            // text came from; the inline spans in range come across from builder.
            result.setSpan(new StyleSpan(richText, textOffset, 0), 0, result.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void appendRich(TL_iv.RichText richText, SpannableStringBuilder out, IdentityHashMap spanMap) {
        if (richText == null) {
            return;
        }
        // Start of this node's range; with the end read after appending, the range covers all its
        // descendants.
        int start = out.length();
        if (richText instanceof TL_iv.textPlain) {
            String text = ((TL_iv.textPlain) richText).text;
            if (text != null) {
                out.append(text);
            }
        } else if (richText instanceof TL_iv.textMath) {
            // Math shows its source text as is.
            String source = ((TL_iv.textMath) richText).source;
            if (source != null) {
                out.append(source);
            }
        } else if (richText instanceof TL_iv.textCustomEmoji) {
            String alt = ((TL_iv.textCustomEmoji) richText).alt;
            // A custom emoji shows its alt text, or a fixed fallback character when that is null
            // or empty.
            out.append(alt == null || alt.isEmpty() ? "\uD83D\uDE00" : alt);
        } else if (richText instanceof TL_iv.textConcat) {
            for (TL_iv.RichText child : richText.texts) {
                appendRich(child, out, spanMap);
            }
        } else if (richText instanceof TL_iv.textDiff) {
            TL_iv.textDiff diff = (TL_iv.textDiff) richText;
            // A diff shows the new text, or the old one when the new text has no characters.
            appendRich(getPlainText(diff.text).isEmpty() ? diff.old_text : diff.text, out, spanMap);
        } else if (!(richText instanceof TL_iv.textEmpty) && !(richText instanceof TL_iv.textImage)) {
            // Any other node wraps one inner text: its characters come first, then the wrapper's
            // style goes over exactly that range.
            appendRich(richText.text, out, spanMap);
            int flags = richText instanceof TL_iv.textBold ? StyleSpan.BOLD
                    : richText instanceof TL_iv.textItalic ? StyleSpan.ITALIC
                    : richText instanceof TL_iv.textFixed ? StyleSpan.MONO
                    : richText instanceof TL_iv.textUnderline ? StyleSpan.UNDERLINE
                    : richText instanceof TL_iv.textStrike ? StyleSpan.STRIKE
                    : richText instanceof TL_iv.textUrl || richText instanceof TL_iv.textButton ? StyleSpan.LINK
                    : richText instanceof TL_iv.textMarked ? StyleSpan.MARKED : 0;
            // An empty range gets no span, and a wrapper type not listed above adds characters
            // only.
            if (flags != 0 && out.length() > start) {
                out.setSpan(new StyleSpan(richText, 0, flags), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Children are put in before their parent, and a node object reached twice keeps only its
        // last range, since the map compares by identity; empty and image nodes get a zero-length
        // range, null nodes none.
        spanMap.put(richText, new int[]{start, out.length()});
    }

    /** The plain characters of a rich text: what buildText lays out, without styles. */
    public static String getPlainText(TL_iv.RichText richText) {
        // Built into a throwaway map and stripped of spans by toString.
        return buildStyledText(richText, 0, new IdentityHashMap<>()).toString();
    }

    /**
     * The texts of a block that are laid out, in document order (the order quotes count blocks
     * in): block text and captions, list items, table title and cells; empty texts are left out.
     */
    private static void collectTexts(TL_iv.PageBlock block, ArrayList<TL_iv.RichText> out) {
        // A math block gets a new math text node holding its source, so it lays out like other
        // text; an empty source adds nothing.
        if (block instanceof TL_iv.pageBlockMath) {
            String source = ((TL_iv.pageBlockMath) block).source;
            if (source != null && !source.isEmpty()) {
                TL_iv.textMath math = new TL_iv.textMath();
                math.source = source;
                out.add(math);
            }
        } else if (block instanceof TL_iv.pageBlockBlockquote) {
            // Quote text comes before its caption.
            addText(block.text, out);
            addText(((TL_iv.pageBlockBlockquote) block).caption, out);
        } else if (block instanceof TL_iv.pageBlockBlockquoteBlocks) {
            for (TL_iv.PageBlock child : ((TL_iv.pageBlockBlockquoteBlocks) block).blocks) {
                collectTexts(child, out);
            }
            addText(((TL_iv.pageBlockBlockquoteBlocks) block).caption, out);
        } else if (block instanceof TL_iv.pageBlockPullquote) {
            addText(block.text, out);
            addText(((TL_iv.pageBlockPullquote) block).caption, out);
        } else if (block instanceof TL_iv.pageBlockList) {
            // Each list item gives either its text or the texts of its nested blocks, in order.
            for (TL_iv.PageListItem item : ((TL_iv.pageBlockList) block).items) {
                if (item instanceof TL_iv.TL_pageListItemText) {
                    addText(((TL_iv.TL_pageListItemText) item).text, out);
                } else if (item instanceof TL_iv.TL_pageListItemBlocks) {
                    for (TL_iv.PageBlock child : ((TL_iv.TL_pageListItemBlocks) item).blocks) {
                        collectTexts(child, out);
                    }
                }
            }
        } else if (block instanceof TL_iv.pageBlockOrderedList) {
            for (TL_iv.PageListOrderedItem item : ((TL_iv.pageBlockOrderedList) block).items) {
                if (item instanceof TL_iv.TL_pageListOrderedItemText) {
                    addText(((TL_iv.TL_pageListOrderedItemText) item).text, out);
                } else if (item instanceof TL_iv.TL_pageListOrderedItemBlocks) {
                    for (TL_iv.PageBlock child : ((TL_iv.TL_pageListOrderedItemBlocks) item).blocks) {
                        collectTexts(child, out);
                    }
                }
            }
        } else if (block instanceof TL_iv.pageBlockTable) {
            TL_iv.pageBlockTable table = (TL_iv.pageBlockTable) block;
            // Table title first, then the cells row by row, left to right.
            addText(table.title, out);
            for (TL_iv.pageTableRow row : table.rows) {
                for (TL_iv.pageTableCell cell : row.cells) {
                    addText(cell.text, out);
                }
            }
        } else if (block instanceof TL_iv.pageBlockCollage || block instanceof TL_iv.pageBlockSlideshow) {
            ArrayList<TL_iv.PageBlock> items = block instanceof TL_iv.pageBlockCollage ? ((TL_iv.pageBlockCollage) block).items : ((TL_iv.pageBlockSlideshow) block).items;
            for (TL_iv.PageBlock child : items) {
                collectTexts(child, out);
            }
            // A collage or slideshow gives its items' texts before its own caption.
            addCaption(block.caption, out);
        } else if (block instanceof TL_iv.pageBlockPhoto || block instanceof TL_iv.pageBlockVideo
                || block instanceof TL_iv.pageBlockAudio || block instanceof TL_iv.pageBlockMap) {
            // Media blocks give only the caption text and its credit.
            addCaption(block.caption, out);
        } else if (block instanceof TL_iv.pageBlockParagraph || block instanceof TL_iv.pageBlockHeading1
                || block instanceof TL_iv.pageBlockHeading2 || block instanceof TL_iv.pageBlockHeading3
                || block instanceof TL_iv.pageBlockHeading4 || block instanceof TL_iv.pageBlockHeading5
                || block instanceof TL_iv.pageBlockHeading6 || block instanceof TL_iv.pageBlockFooter
                || block instanceof TL_iv.pageBlockThinking || block instanceof TL_iv.pageBlockPreformatted) {
            // Plain text blocks give their one text; a block of any type not listed here gives
            // nothing.
            addText(block.text, out);
        }
    }

    private static void addCaption(TL_iv.PageCaption caption, ArrayList<TL_iv.RichText> out) {
        if (caption != null) {
            addText(caption.text, out);
            addText(caption.credit, out);
        }
    }

    private static void addText(TL_iv.RichText text, ArrayList<TL_iv.RichText> out) {
        // Emptiness is judged on the plain characters, so a styled wrapper around nothing is left
        // out too.
        if (text != null && !getPlainText(text).isEmpty()) {
            out.add(text);
        }
    }
}
