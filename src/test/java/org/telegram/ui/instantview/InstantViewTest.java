/*
 * Exercises the instant-view page editor's non-visual logic on a started app, with each test
 * starting LaunchActivity first. The table tests drive PageTableGrid through merge, insert,
 * remove, split and normalize, and check the result through the text grid that grid() builds. The
 * rich-text tests convert TL_iv rich text to spanned text and back, and edit styles and links on
 * spans. The history tests use the Page host, whose block list PageHistory reads and replaces, and
 * advance the main looper clock so timed saves commit. The remaining tests check PageMeasurer's
 * limit codes, MathImage rendering and MediaCache lookups.
 */
package org.telegram.ui.instantview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.LimitsConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.ui.Components.ClickableUrlSpan;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.LaunchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The page editor's logic (J25-J28, J31) on the started app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstantViewTest {

    @Before
    public void startApp() {
        // Each test needs the launched activity, because the code under test reads app-wide state
        // such as LimitsConfig for the selected account.
        Robolectric.buildActivity(LaunchActivity.class).setup();
    }

    static TL_iv.textPlain plain(String text) {
        TL_iv.textPlain plain = new TL_iv.textPlain();
        plain.text = text;
        return plain;
    }

    /**
     * Sets inner as the wrapped text of style and returns style with its own type, so calls can be
     * nested, as in bold(italic(plain)).
     */
    static <T extends TL_iv.RichText> T wrap(T style, TL_iv.RichText inner) {
        style.text = inner;
        return style;
    }

    /**
     * Builds one row per string array and one cell per string, with the text set through
     * PageTableGrid.setPlainText, so each cell starts with no span.
     */
    static TL_iv.pageBlockTable table(String[]... rows) {
        TL_iv.pageBlockTable table = new TL_iv.pageBlockTable();
        for (String[] texts : rows) {
            TL_iv.pageTableRow row = new TL_iv.pageTableRow();
            for (String text : texts) {
                TL_iv.pageTableCell cell = new TL_iv.pageTableCell();
                PageTableGrid.setPlainText(cell, text);
                row.cells.add(cell);
            }
            table.rows.add(row);
        }
        return table;
    }

    /** The grid as text: each slot's text, "." marking a slot covered by a span. */
    static String grid(PageTableGrid g) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < g.rowCount; r++) {
            for (int c = 0; c < g.columnCount; c++) {
                // Slots covered by another cell's span print ".", and newlines in a merged cell
                // print "+", so a merged block of a, b, d, e reads "a+b+d+e".
                sb.append(c > 0 ? "|" : "").append(g.isOrigin(r, c) ? PageTableGrid.cellText(g.gridCells[r][c]).replace('\n', '+') : ".");
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    // J25

    @Test
    public void tableMergeInsertRemoveSplitAndNormalize() {
        // Starts from a 3 by 3 table, a to i, and merges the top-left 2 by 2 block, so the merged
        // text joins a, b, d and e in row order.
        PageTableGrid g = new PageTableGrid(table(new String[]{"a", "b", "c"}, new String[]{"d", "e", "f"}, new String[]{"g", "h", "i"}));
        TL_iv.pageTableCell a = g.gridCells[0][0];
        assertTrue(g.mergeCells(new HashSet<>(Arrays.asList(a, g.gridCells[0][1], g.gridCells[1][0], g.gridCells[1][1]))));
        assertEquals("a+b+d+e|.|c\n.|.|f\ng|h|i\n", grid(g));
        assertEquals(2, a.colspan);
        assertEquals(2, a.rowspan);
        // While the cell spans, the flags hold 128 plus bits 2 and 4; after the split only 128 is
        // expected.
        assertEquals(128 | 2 | 4, a.flags);
        // The covered cells leave the table model: row 0 keeps a and c, and row 1 keeps only f.
        assertEquals(2, g.table.rows.get(0).cells.size());
        assertEquals(1, g.table.rows.get(1).cells.size());

        // A cell straddling the insert point grows; other rows get a new empty cell.
        g.insertColumn(1);
        // Column 1 falls inside a's two columns, so a grows to colspan 3; row 2 is not covered
        // there and gets an empty cell between g and h.
        assertEquals("a+b+d+e|.|.|c\n.|.|.|f\ng||h|i\n", grid(g));
        g.insertRow(1);
        // The new row 1 is inside a's rows, so a's rowspan becomes 3, and the row gets one empty
        // cell, in column 3, which a does not cover.
        assertEquals("a+b+d+e|.|.|c\n.|.|.|\n.|.|.|f\ng||h|i\n", grid(g));
        assertEquals(3, a.rowspan);

        // Dropping columns 0 and 3 shrinks a from three columns to two rather than removing it,
        // even though a starts in column 0; row 3 keeps its empty cell and h.
        g.removeColumns(new HashSet<>(Arrays.asList(0, 3)));
        assertEquals("a+b+d+e|.\n.|.\n.|.\n|h\n", grid(g));
        // Dropping rows 1 and 3 takes one row from a's three, which brings it back to 2 by 2, and
        // removes g's row.
        g.removeRows(new HashSet<>(Arrays.asList(1, 3)));
        assertEquals("a+b+d+e|.\n.|.\n", grid(g));
        assertEquals(2, a.colspan);
        assertEquals(2, a.rowspan);

        // Splitting keeps the merged text in a and fills the three freed slots with new empty
        // cells; a second split of a 1 by 1 cell reports false.
        assertTrue(g.splitCell(a));
        assertEquals("a+b+d+e|\n|\n", grid(g));
        assertEquals(128, a.flags);
        assertFalse(g.splitCell(a));

        TL_iv.pageBlockTable raw = new TL_iv.pageBlockTable();
        TL_iv.pageTableRow row = new TL_iv.pageTableRow();
        TL_iv.pageTableCell wide = new TL_iv.pageTableCell();
        wide.colspan = 2;
        row.cells.add(wide);
        raw.rows.add(row);
        // A table built by hand has no title and a cell with no text: normalizing gives it an
        // empty title and empty cell text, and sets flag 2 next to 128 because the cell has
        // colspan 2.
        PageTableGrid.normalizeTable(raw);
        assertTrue(raw.title instanceof TL_iv.textEmpty);
        assertEquals("", RichTextUtils.toPlainString(wide.text));
        assertEquals(128 | 2, wide.flags);
    }

    @Test
    public void tableRejectsBadMergesAndFillsHoles() {
        PageTableGrid g = new PageTableGrid(table(new String[]{"a", "b"}, new String[]{"c", "d"}));
        // An L-shaped pick is no rectangle; a single cell is no merge.
        assertFalse(g.mergeCells(new HashSet<>(Arrays.asList(g.gridCells[0][0], g.gridCells[0][1], g.gridCells[1][0]))));
        assertFalse(g.mergeCells(new HashSet<>(Arrays.asList(g.gridCells[0][0]))));
        assertEquals("a|b\nc|d\n", grid(g));

        // Row 0's cell b spans two rows and row 1 is short: the hole gets a new cell in the table.
        TL_iv.pageBlockTable t = table(new String[]{"a", "b", "c"}, new String[]{"d"});
        t.rows.get(0).cells.get(1).rowspan = 2;
        g = new PageTableGrid(t);
        assertEquals("a|b|c\nd|.|\n", grid(g));
        assertEquals(2, t.rows.get(1).cells.size());
        // The hole at row 1, column 2 gets a new cell, so the grid lists a, b, c, d and the filler
        // cell, five in all.
        assertEquals(5, g.getCells().size());

        // Removing every column also removes every row from the model, and the grid reports zero
        // rows.
        g.removeColumns(new HashSet<>(Arrays.asList(0, 1, 2)));
        assertTrue(t.rows.isEmpty());
        assertEquals(0, g.rowCount);
    }

    // J26

    @Test
    public void richTextRoundTripsThroughSpans() {
        TL_iv.textConcat text = new TL_iv.textConcat();
        TL_iv.textUrl url = wrap(new TL_iv.textUrl(), plain(" link"));
        url.url = "https://example.org";
        TL_iv.textMath math = new TL_iv.textMath();
        math.source = "\\frac{a}{b}^2";
        TL_iv.textButton button = wrap(new TL_iv.textButton(), plain("Go"));
        TL_keyboard.TL_inlineButtonTypeCopy copy = new TL_keyboard.TL_inlineButtonTypeCopy();
        copy.copy_text = "code";
        button.type = copy;
        // The shown text puts "Hello " at 0 to 6, "world" at 6 to 11, " link" at 11 to 16, one
        // character for the math at 16 and "Go" at 17 to 19.
        text.texts.addAll(Arrays.asList(plain("Hello "), wrap(new TL_iv.textBold(), wrap(new TL_iv.textItalic(), plain("world"))), url, math, button));

        CharSequence shown = RichTextUtils.toCharSequence(text);
        assertEquals("Hello world link Go", shown.toString());
        Spanned spanned = (Spanned) shown;
        // The nested bold and italic wrappers become one TextStyleSpan over "world" whose flags
        // equal 3.
        TextStyleSpan style = spanned.getSpans(6, 11, TextStyleSpan.class)[0];
        assertEquals(3, style.getFlags());
        assertEquals("https://example.org", spanned.getSpans(11, 16, ClickableUrlSpan.class)[0].getURL());
        MathSpan mathSpan = spanned.getSpans(16, 17, MathSpan.class)[0];
        assertEquals(math.source, mathSpan.source);
        // The math span is measured with a fresh Paint and no font metrics, and must report a
        // positive width.
        assertTrue(mathSpan.getSize(new android.graphics.Paint(), shown, 16, 17, null) > 0);

        // Parsing back gives five parts: the plain text, the styled word, the link, the math and
        // the button.
        TL_iv.RichText back = RichTextUtils.parseRichText(shown);
        ArrayList<TL_iv.RichText> parts = back.texts;
        assertEquals(5, parts.size());
        assertEquals("Hello ", ((TL_iv.textPlain) parts.get(0)).text);
        assertEquals(3, RichTextUtils.collectActiveFlags(RichTextUtils.toCharSequence(parts.get(1)), 0, 5));
        assertEquals("world", RichTextUtils.toPlainString(parts.get(1)));
        assertEquals("https://example.org", ((TL_iv.textUrl) parts.get(2)).url);
        assertEquals(math.source, ((TL_iv.textMath) parts.get(3)).source);
        // The button comes back as the same object, not a copy, so its type and text survive the
        // round trip.
        assertSame(button, parts.get(4));
        assertEquals(shown.toString(), RichTextUtils.toCharSequence(back).toString());
        assertEquals("Hello world link Go", RichTextUtils.toPlainString(back));
        // A button shown as display text carries no button span.
        assertEquals(0, ((Spanned) RichTextUtils.toDisplayText(text, null)).getSpans(0, 19, ButtonSpan.class).length);
    }

    @Test
    public void mathRendersInkAndFallsBackToSource() {
        MathImage image = MathImage.render("\\sqrt{x^2+y_1}=\\alpha", 40, false);
        assertNotNull(image);
        Bitmap bitmap = image.bitmap;
        int ink = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Counts pixels whose alpha byte is above 128, so faint anti-aliased edges are not
                // counted as ink.
                ink += (bitmap.getPixel(x, y) >>> 24) > 128 ? 1 : 0;
            }
        }
        assertTrue(ink > 50);
        assertTrue(image.baseline > 0 && image.baseline < bitmap.getHeight());
        assertNotNull(MathImage.render("\\left(x\\right)^2", 40, false));
        // An unclosed brace and an unknown command both make render return null instead of an
        // image.
        assertNull(MathImage.render("\\frac{a", 40, false));
        assertNull(MathImage.render("\\nosuchcommand", 40, false));

        // Unreadable math is shown as its source and comes back as plain text.
        TL_iv.textMath bad = new TL_iv.textMath();
        bad.source = "x^{";
        CharSequence shown = RichTextUtils.toCharSequence(bad);
        assertEquals("x^{", shown.toString());
        assertTrue(RichTextUtils.parseRichText(shown) instanceof TL_iv.textPlain);
    }

    @Test
    public void stylesToggleSplitAndUrlsTrim() {
        SpannableStringBuilder text = new SpannableStringBuilder("abcdefghij");
        // Style flags combine bitwise: flag 1 over the whole text plus flag 2 over 4 to 6 gives 3
        // there.
        RichTextUtils.applyStyle(text, 0, 10, 1, true);
        RichTextUtils.applyStyle(text, 4, 6, 2, true);
        // collectActiveFlags returns only the flags that cover the whole range, so 0 to 10 reports
        // 1 and not 3.
        assertEquals(1, RichTextUtils.collectActiveFlags(text, 0, 10));
        assertEquals(3, RichTextUtils.collectActiveFlags(text, 4, 6));
        // Clearing flag 1 on 2 to 8 splits the span and leaves flag 1 on 0 to 2 and 8 to 10, with
        // flag 2 still on 4 to 6.
        RichTextUtils.applyStyle(text, 2, 8, 1, false);
        assertEquals(0, RichTextUtils.collectActiveFlags(text, 0, 10));
        assertTrue(RichTextUtils.hasStyleFlags(text, 0, 2, 1));
        assertFalse(RichTextUtils.hasStyleFlags(text, 2, 4, 1));
        assertEquals(2, RichTextUtils.collectActiveFlags(text, 4, 6));
        // The five parts are 0 to 2 with flag 1, plain 2 to 4, 4 to 6 with flag 2, plain 6 to 8,
        // and 8 to 10 with flag 1.
        assertEquals(5, RichTextUtils.parseRichText(text).texts.size());

        SpannableStringBuilder linked = new SpannableStringBuilder("0123456789");
        linked.setSpan(RichTextUtils.createUrlSpan("https://x"), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Cutting 3 to 5 out of a link over 0 to 10 leaves two link spans, 0 to 3 and 5 to 10.
        RichTextUtils.trimUrlSpans(linked, 3, 5);
        assertTrue(RichTextUtils.isRangeUrl(linked, 0, 3));
        assertFalse(RichTextUtils.isRangeUrl(linked, 3, 5));
        assertTrue(RichTextUtils.isRangeUrl(linked, 5, 10));

        // Empty: nothing, empty plain text, concat of empties, a diff with both sides empty.
        TL_iv.textConcat empties = new TL_iv.textConcat();
        empties.texts.add(plain(""));
        empties.texts.add(new TL_iv.textEmpty());
        assertTrue(RichTextUtils.isEmptyText(null));
        assertTrue(RichTextUtils.isEmptyText(wrap(new TL_iv.textBold(), empties)));
        assertTrue(RichTextUtils.isEmptyText(new TL_iv.textDiff()));
        // Custom emoji carries no text but still counts as content, unlike an empty diff.
        assertFalse(RichTextUtils.isEmptyText(new TL_iv.textCustomEmoji()));
        assertTrue(RichTextUtils.parseRichText("") instanceof TL_iv.textEmpty);
    }

    // J27

    /** The editor side of PageHistory: a list of page blocks. */
    static class Page implements PageHistory.Host {
        /**
         * Replaced as a whole list by setBlocks, so a reference taken before an undo or redo goes
         * stale.
         */
        ArrayList<PageBlockItem> blocks = new ArrayList<>();
        int changes;

        @Override
        public ArrayList getBlocks() {
            return blocks;
        }

        @Override
        public PageHistory.PageMetrics getMetrics() {
            return new PageHistory.PageMetrics(1, blocks.size(), 1, 0);
        }

        @Override
        public void setBlocks(List newBlocks, PageHistory.PageMetrics metrics) {
            // Copies the given list, so the history's own list is never shared with the page.
            blocks = new ArrayList<>(newBlocks);
        }

        @Override
        public void notifyChanged() {
            changes++;
        }

        /**
         * Joins each block's plain text with ";"; a table block adds an empty entry, so a page of
         * two paragraphs and a table reads "one!;two;;".
         */
        String text() {
            StringBuilder sb = new StringBuilder();
            for (PageBlockItem item : blocks) {
                sb.append(RichTextUtils.toPlainString(item.block.text)).append(';');
            }
            return sb.toString();
        }
    }

    static PageBlockItem paragraph(String text) {
        TL_iv.pageBlockParagraph block = new TL_iv.pageBlockParagraph();
        block.text = plain(text);
        return new PageBlockItem(block);
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, which is how the delayed
     * saves of scheduleSave get committed.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void undoAndRedoRestoreThePage() {
        Page page = new Page();
        page.blocks.add(paragraph("one"));
        PageHistory history = new PageHistory(page);
        assertFalse(history.canUndo());

        // Two edits 500 ms apart make one step, committed 800 ms after the last.
        page.blocks.get(0).block.text = plain("one!");
        // The test expects canUndo to be true 500 ms after the second edit, then idles past 800 ms
        // from that edit, so both edits end up in one undo step.
        history.scheduleSave();
        idle(500);
        page.blocks.add(paragraph("two"));
        history.scheduleSave();
        idle(500);
        assertTrue(history.canUndo());
        idle(400);

        TL_iv.pageBlockTable table = table(new String[]{"x", "y"});
        page.blocks.add(new PageBlockItem(table));
        // saveNow commits at once, without waiting for the delay.
        history.saveNow();
        assertEquals("one!;two;;", page.text());

        history.undo();
        assertEquals("one!;two;", page.text());
        history.undo();
        assertEquals("one;", page.text());
        assertFalse(history.canUndo());
        assertTrue(history.canRedo());

        history.redo();
        history.redo();
        assertEquals(3, page.blocks.size());
        TL_iv.pageBlockTable restored = (TL_iv.pageBlockTable) page.blocks.get(2).block;
        // Redo rebuilds the table instead of reusing the object that was on the page, yet its cell
        // text still reads "y".
        assertNotSame(table, restored);
        assertEquals("y", PageTableGrid.cellText(restored.rows.get(0).cells.get(1)));
        assertFalse(history.canRedo());

        // An edit after an undo drops the redo branch; an unchanged save adds no step.
        history.undo();
        // Undo gave "one!;two;"; the edit makes it "other;two;", so the later undo lands back on
        // "one!;two;".
        page.blocks.get(0).block.text = plain("other");
        history.saveNow();
        assertFalse(history.canRedo());
        // The page did not change since the last save, so this save adds no step and the single
        // undo goes back past the "other" edit.
        history.saveNow();
        history.undo();
        assertEquals("one!;two;", page.text());
    }

    /**
     * Checks only that the two references differ.
     */
    static void assertNotSame(Object a, Object b) {
        assertFalse(a == b);
    }

    @Test
    public void historyKeepsAtMost150Steps() {
        Page page = new Page();
        page.blocks.add(paragraph("0"));
        PageHistory history = new PageHistory(page);
        // The 160 saves plus the starting page make 161 snapshots; keeping 150 undo steps drops
        // the oldest ten, so undoing to the end shows "10;".
        for (int i = 1; i <= 160; i++) {
            page.blocks.get(0).block.text = plain(String.valueOf(i));
            history.saveNow();
        }
        int undos = 0;
        while (history.canUndo()) {
            history.undo();
            undos++;
        }
        assertEquals(150, undos);
        assertEquals("10;", page.text());
    }

    // J28

    @Test
    public void measurerReportsEachLimit() {
        LimitsConfig limits = LimitsConfig.getInstance(UserConfig.selectedAccount);
        ArrayList<TL_iv.PageBlock> page = new ArrayList<>();
        page.add(paragraph("short").block);
        // firstExceeded gives 0 when no limit is passed; the test expects 1 for text length, 2 for
        // block count, 3 for depth, 4 for the index and 5 for row weight.
        assertEquals(0, PageMeasurer.measure(page, 0).firstExceeded(limits));

        ArrayList<TL_iv.PageBlock> longText = new ArrayList<>();
        // One character more than textLengthLimit in a single paragraph passes that limit.
        char[] chars = new char[limits.textLengthLimit.getValue() + 1];
        Arrays.fill(chars, 'x');
        longText.add(paragraph(new String(chars)).block);
        assertEquals(1, PageMeasurer.measure(longText, 0).firstExceeded(limits));

        ArrayList<TL_iv.PageBlock> many = new ArrayList<>();
        for (int i = 0; i <= limits.blockCountLimit.getValue(); i++) {
            many.add(paragraph("p").block);
        }
        assertEquals(2, PageMeasurer.measure(many, 0).firstExceeded(limits));

        // Each style level counts as one level of depth.
        TL_iv.RichText deep = plain("deep");
        // depthLimit bold wrappers around the plain text give a depth of depthLimit plus one, one
        // over the limit.
        for (int i = 0; i < limits.depthLimit.getValue(); i++) {
            deep = wrap(new TL_iv.textBold(), deep);
        }
        TL_iv.pageBlockParagraph deepBlock = new TL_iv.pageBlockParagraph();
        deepBlock.text = deep;
        PageMeasurer deepMeasure = PageMeasurer.measure(new ArrayList<>(Arrays.asList(deepBlock)), 0);
        assertEquals(limits.depthLimit.getValue() + 1, deepMeasure.maxDepth);
        assertEquals(3, deepMeasure.firstExceeded(limits));

        // The second argument to measure is checked against indexLimit, so a short page still
        // fails when it is given indexLimit plus one.
        assertEquals(4, PageMeasurer.measure(page, limits.indexLimit.getValue() + 1).firstExceeded(limits));

        String[] wide = new String[limits.rowWeightLimit.getValue() + 1];
        Arrays.fill(wide, "c");
        // One row of rowWeightLimit plus one cells and one row of one cell: the row weight equals
        // the wide row's cell count, and the test expects a block count of 3.
        PageMeasurer rows = PageMeasurer.measure(new ArrayList<>(Arrays.asList(table(wide, new String[]{"d"}))), 0);
        assertEquals(wide.length, rows.maxRowWeight);
        assertEquals(3, rows.blockCount);
        assertEquals(5, rows.firstExceeded(limits));
    }

    // J31

    @Test
    public void mediaCacheReturnsReplacedMedia() {
        TLRPC.Photo photo = new TLRPC.Photo();
        photo.id = 11;
        TLRPC.Document first = new TLRPC.Document();
        first.id = 21;
        TLRPC.Document later = new TLRPC.Document();
        later.id = 21;
        // A null entry in the photo list is skipped, and of two documents with id 21 the later one
        // is kept.
        MediaCache.replaceMedia(Arrays.asList(photo, null), Arrays.asList(first, later));
        assertSame(photo, MediaCache.getPhoto(11));
        assertSame(later, MediaCache.getDocument(21));
        assertNull(MediaCache.getPhoto(0));

        // Each call replaces the cache rather than adding to it: a null photo list clears the
        // photo, and the document for id 21 goes back to first.
        MediaCache.replaceMedia(null, Arrays.asList(first));
        assertNull(MediaCache.getPhoto(11));
        assertSame(first, MediaCache.getDocument(21));
    }
}
