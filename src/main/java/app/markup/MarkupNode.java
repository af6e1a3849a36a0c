/*
 * Contract for a markup node: active and empty state, its text, a commonmark block style it can
 * match, and margin resolution at a cursor.
 */
package app.markup;

import org.commonmark.node.Block;
import org.commonmark.parser.InlineParser;

public interface MarkupNode {
   boolean isActive();

   void clear();

   void apply(InlineParser context);

   Margin resolve(Cursor2 cursor);

   boolean isEmpty();

   boolean matches(Block style);

   Block getStyle();

   void setText(CharSequence text);
}
