/*
 * Holds the data classes of a rich message tree. A RichMessage is a list of PageBlock nodes.
 * Blocks such as blockquotes, details, collages, slideshows, lists and tables nest further blocks,
 * and blocks carry RichText. RichText nodes nest other RichText through the inherited text and
 * texts fields. The two abstract families deserialize by handing their own class, the constructor
 * id and the exception flag to the inherited fromConstructor. Button rows and text buttons take
 * their types from TL_keyboard, which in turn uses RichText for button labels.
 */
package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** Page blocks and rich text of rich messages (instant-view pages). */
public class TL_iv {

    public static abstract class RichText extends TLObject {
        /**
         * text holds one nested node and texts a sequence of them. Subclasses with no fields of
         * their own carry their content only through these two inherited fields.
         */
        public RichText text;
        public ArrayList<RichText> texts = new ArrayList<>();

        public static RichText TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // The exception flag is passed through unchanged, so callers choose how an unknown
            // constructor is handled.
            return fromConstructor(RichText.class, stream, constructor, exception);
        }
    }

    public static abstract class PageBlock extends TLObject {
        /**
         * caption is typed PageCaption here. Some subclasses declare their own caption of type
         * RichText, which hides this one; the two are then separate fields.
         */
        public RichText text;
        public PageCaption caption;

        public static PageBlock TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return fromConstructor(PageBlock.class, stream, constructor, exception);
        }
    }

    public static class PageCaption extends TLObject {
        public RichText text;
        /**
         * A caption is two RichText trees, the caption text and its credit.
         */
        public RichText credit;
    }

    public static class RichMessage extends TLObject {
        public ArrayList<PageBlock> blocks = new ArrayList<>();
    }

    /**
     * Table cells hold their content as one RichText. colspan and rowspan are plain ints next to
     * the alignment booleans.
     */
    public static class pageTableCell extends TLObject {
        public int flags;
        public boolean header;
        public boolean align_center;
        public boolean align_right;
        public boolean valign_middle;
        public boolean valign_bottom;
        public RichText text;
        public int colspan;
        public int rowspan;
    }

    public static class pageTableRow extends TLObject {
        public ArrayList<pageTableCell> cells = new ArrayList<>();
    }

    public static abstract class PageListItem extends TLObject {
    }

    /**
     * List items come in a text form and a nested-blocks form; ordered list items mirror the same
     * pair with their own base type.
     */
    public static class TL_pageListItemText extends PageListItem {
        public RichText text;
    }

    public static class TL_pageListItemBlocks extends PageListItem {
        public ArrayList<PageBlock> blocks = new ArrayList<>();
    }

    public static abstract class PageListOrderedItem extends TLObject {
    }

    public static class TL_pageListOrderedItemText extends PageListOrderedItem {
        public RichText text;
    }

    public static class TL_pageListOrderedItemBlocks extends PageListOrderedItem {
        public ArrayList<PageBlock> blocks = new ArrayList<>();
    }

    public static class pageBlockAudio extends PageBlock {
    }

    public static class pageBlockBlockquote extends PageBlock {
        /**
         * This caption is a RichText and hides the inherited PageCaption caption. Code holding a
         * PageBlock reference reads the inherited field, not this one.
         */
        public RichText caption;
    }

    public static class pageBlockBlockquoteBlocks extends PageBlock {
        /**
         * Unlike pageBlockBlockquote, this variant nests whole blocks, and its caption likewise
         * hides the inherited PageCaption field.
         */
        public ArrayList<PageBlock> blocks = new ArrayList<>();
        public RichText caption;
    }

    public static class pageBlockButtonRow extends PageBlock {
        /**
         * Each button pairs a RichText label with an InlineButtonType, both defined through
         * TL_keyboard.
         */
        public ArrayList<TL_keyboard.PageButton> buttons = new ArrayList<>();
    }

    public static class pageBlockCollage extends PageBlock {
        public ArrayList<PageBlock> items = new ArrayList<>();
    }

    public static class pageBlockDetails extends PageBlock {
        /**
         * open is stored beside the title and nested blocks.
         */
        public boolean open;
        public RichText title;
        public ArrayList<PageBlock> blocks = new ArrayList<>();
    }

    public static class pageBlockEmbed extends PageBlock {
        public String url;
        public String html;
    }

    public static class pageBlockFooter extends PageBlock {
    }

    public static class pageBlockHeader extends PageBlock {
    }

    /**
     * Each heading level is a distinct class with no fields, so the level is told apart only by
     * the runtime type.
     */
    public static class pageBlockHeading1 extends PageBlock {
    }

    public static class pageBlockHeading2 extends PageBlock {
    }

    public static class pageBlockHeading3 extends PageBlock {
    }

    public static class pageBlockHeading4 extends PageBlock {
    }

    public static class pageBlockHeading5 extends PageBlock {
    }

    public static class pageBlockHeading6 extends PageBlock {
    }

    public static class pageBlockList extends PageBlock {
        /**
         * Items use PageListItem, so each entry is either one RichText or a list of nested blocks.
         */
        public ArrayList<PageListItem> items = new ArrayList<>();
    }

    public static class pageBlockMap extends PageBlock {
        public TLRPC.GeoPoint geo;
        public int zoom;
        public int w;
        public int h;
    }

    public static class pageBlockMath extends PageBlock {
        public String source;
    }

    public static class pageBlockOrderedList extends PageBlock {
        public ArrayList<PageListOrderedItem> items = new ArrayList<>();
    }

    public static class pageBlockParagraph extends PageBlock {
    }

    public static class pageBlockPhoto extends PageBlock {
    }

    public static class pageBlockPreformatted extends PageBlock {
        public String language;
    }

    public static class pageBlockPullquote extends PageBlock {
        /**
         * Same hiding as pageBlockBlockquote: this RichText caption shadows the PageCaption one.
         */
        public RichText caption;
    }

    public static class pageBlockSlideshow extends PageBlock {
        public ArrayList<PageBlock> items = new ArrayList<>();
    }

    public static class pageBlockSubheader extends PageBlock {
    }

    public static class pageBlockTable extends PageBlock {
        /**
         * flags is stored next to the bordered and compact booleans. Rows hold cells, each of
         * which can span columns and rows.
         */
        public int flags;
        public boolean bordered;
        public boolean compact;
        public RichText title;
        public ArrayList<pageTableRow> rows = new ArrayList<>();
    }

    public static class pageBlockThinking extends PageBlock {
    }

    public static class pageBlockTitle extends PageBlock {
    }

    public static class pageBlockVideo extends PageBlock {
    }

    public static class textBold extends RichText {
    }

    public static class textButton extends RichText {
        /**
         * The button action is a TL_keyboard.InlineButtonType, the same type PageButton uses.
         */
        public TL_keyboard.InlineButtonType type;
    }

    public static class textConcat extends RichText {
    }

    public static class textCustomEmoji extends RichText {
        public long document_id;
        public String alt;
    }

    public static class textDate extends RichText {
        public int flags;
        public boolean relative;
        public boolean short_time;
        public boolean long_time;
        public boolean short_date;
        public boolean long_date;
        public boolean day_of_week;
        /**
         * date is an int next to the format booleans, which can be set independently.
         */
        public int date;
    }

    public static class textDiff extends RichText {
        /**
         * old_text sits beside the inherited text, so a diff node carries two RichText trees.
         */
        public RichText old_text;
    }

    public static class textEmpty extends RichText {
    }

    public static class textFixed extends RichText {
    }

    public static class textImage extends RichText {
    }

    public static class textItalic extends RichText {
    }

    public static class textMarked extends RichText {
    }

    public static class textMath extends RichText {
        public String source;
    }

    public static class textPlain extends RichText {
        /**
         * This String text hides the inherited RichText text. A reference typed as RichText sees
         * the nested-node field, not this string.
         */
        public String text;
    }

    public static class textSpoiler extends RichText {
    }

    public static class textStrike extends RichText {
    }

    public static class textSubscript extends RichText {
    }

    public static class textSuperscript extends RichText {
    }

    public static class textUnderline extends RichText {
    }

    public static class textUrl extends RichText {
        public String url;
    }
}
