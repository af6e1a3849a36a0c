/*
 * Checks that MarkupBlockParserFactory turns a handler supplied by a Renderer into a commonmark
 * custom block. Note is the block node that collects the handler's lines and records its closing.
 * NoteNode is the handler: it decides per line through resolve, receives text through setText and
 * is finished through clear. The renderer starts a NoteNode only on a bare ":::" line.
 */
package app.markup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.commonmark.node.CustomBlock;
import org.commonmark.node.Document;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.parser.Parser;
import org.junit.Test;

public class MarkupTest {

    /**
     * Holds what the handler received, so the test can inspect it from the parsed document.
     */
    static class Note extends CustomBlock {
        final StringBuilder text = new StringBuilder();
        boolean closed;
    }

    /** A ":::" fenced note: a plug-in written against app.markup. */
    static class NoteNode extends DefaultHandler {
        final Note note = new Note();

        /**
         * Returns full width for a line starting with ":::" at the cursor start, and a right
         * margin at the cursor index for any other line.
         */
        @Override
        public Margin resolve(Cursor2 cursor) {
            CharSequence line = cursor.getText();
            if (line.toString().startsWith(":::", cursor.getStart())) {
                return Margin.fullWidth();
            }
            return Margin.rightMargin(cursor.getIndex());
        }

        @Override
        public void setText(CharSequence text) {
            // A newline goes only between lines, so "hello" then "**world**" gives
            // "hello\n**world**" with no leading separator.
            if (note.text.length() > 0) note.text.append('\n');
            note.text.append(text);
        }

        @Override
        public void clear() {
            // closed is set only here, so the test's check shows the parser finished the block.
            note.closed = true;
        }

        @Override
        public org.commonmark.node.Block getStyle() {
            return note;
        }
    }

    /** J74: commonmark runs the plug-in: it starts on ":::", gets the lines until the closing fence, and is closed. */
    @Test
    public void pluginBlockParsesThroughCommonmark() {
        Renderer renderer = (cursor, element) -> {
            CharSequence line = cursor.getText();
            // A length below 4 limits this to the bare ":::" opener. withStart(line.length())
            // moves the start past the whole fence line.
            if (cursor.getLength() < 4 && line.toString().startsWith(":::", cursor.getStart())) {
                return SpanGroup.of(new NoteNode()).withStart(line.length());
            }
            return SpanGroup.none();
        };
        Parser parser = Parser.builder().customBlockParserFactory(new MarkupBlockParserFactory(renderer)).build();
        Document doc = (Document) parser.parse("Intro\n\n:::\nhello\n**world**\n:::\nafter\n");
        Node first = doc.getFirstChild();
        assertTrue(first instanceof Paragraph);
        // The block is the second child. Its text keeps "**world**" raw because a custom block's
        // lines are not parsed as inline markup here.
        Note note = (Note) first.getNext();
        assertEquals("hello\n**world**", note.text.toString());
        assertTrue(note.closed);
        assertTrue(note.getNext() instanceof Paragraph);
    }
}
