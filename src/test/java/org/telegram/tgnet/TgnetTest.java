/*
 * Round-trips the rich-text page block types through TL serialization without Android: a details
 * block whose title is concatenated bold and URL text, holding a table with a header cell and a
 * null cell. The test deserializes it, checks every field, and requires that serializing the copy
 * gives identical bytes. It also checks that TLObject.deepCopy returns a distinct object with the
 * same bytes.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.telegram.tgnet.tl.TL_iv;

public class TgnetTest {

    private static TL_iv.RichText plain(String s) {
        TL_iv.textPlain t = new TL_iv.textPlain();
        t.text = s;
        return t;
    }

    /**
     * The buffer gets exactly getObjectSize bytes, and the length check fails if the computed size
     * and the bytes actually written disagree.
     */
    private static byte[] bytes(TLObject o) {
        SerializedData data = new SerializedData(o.getObjectSize());
        o.serializeToStream(data);
        assertEquals(o.getObjectSize(), data.length());
        return data.toByteArray();
    }

    @Test
    public void pageBlockWithRichTextRoundTrips() {
        TL_iv.textBold bold = new TL_iv.textBold();
        bold.text = plain("Gears ");
        TL_iv.textUrl url = new TL_iv.textUrl();
        // A non-ASCII character makes the byte length of the string differ from its character
        // count, which the size check above relies on.
        url.text = plain("\u00e9tude");
        url.url = "https://link.example/notes";
        TL_iv.textConcat title = new TL_iv.textConcat();
        title.texts.add(bold);
        title.texts.add(url);
        TL_iv.pageTableCell cell = new TL_iv.pageTableCell();
        cell.text = plain("cell");
        cell.colspan = 2;
        cell.header = true;
        TL_iv.pageTableRow row = new TL_iv.pageTableRow();
        row.cells.add(cell);
        // A null entry in the row must survive the round trip as null.
        row.cells.add(null);
        TL_iv.pageBlockTable table = new TL_iv.pageBlockTable();
        table.title = new TL_iv.textEmpty();
        table.rows.add(row);
        TL_iv.pageBlockDetails details = new TL_iv.pageBlockDetails();
        details.open = true;
        details.title = title;
        details.blocks.add(table);

        byte[] first = bytes(details);
        SerializedData in = new SerializedData(first);
        // The constructor id is read first, and TLdeserialize uses it to pick the concrete class.
        TL_iv.PageBlock read = TL_iv.PageBlock.TLdeserialize(in, in.readInt32(true), true);
        // Nothing may be left unread, so the reader consumed exactly what was written.
        assertEquals(0, in.remaining());
        assertTrue(read instanceof TL_iv.pageBlockDetails);
        TL_iv.pageBlockDetails copy = (TL_iv.pageBlockDetails) read;
        assertTrue(copy.open);
        TL_iv.textConcat t = (TL_iv.textConcat) copy.title;
        assertEquals("Gears ", ((TL_iv.textPlain) t.texts.get(0).text).text);
        assertEquals("https://link.example/notes", ((TL_iv.textUrl) t.texts.get(1)).url);
        assertEquals("\u00e9tude", ((TL_iv.textPlain) t.texts.get(1).text).text);
        TL_iv.pageTableRow r = ((TL_iv.pageBlockTable) copy.blocks.get(0)).rows.get(0);
        assertEquals(2, r.cells.get(0).colspan);
        assertTrue(r.cells.get(0).header);
        assertNull(r.cells.get(1));
        assertArrayEquals(first, bytes(copy));

        // deepCopy takes the deserializer for the base type, so the copy's class comes from the
        // serialized constructor.
        TL_iv.RichText deep = TLObject.deepCopy(title, TL_iv.RichText::TLdeserialize);
        assertNotSame(title, deep);
        assertArrayEquals(bytes(title), bytes(deep));
    }
}
