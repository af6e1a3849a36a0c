/*
 * Read-only accessors for a text position: its bounds, index, length and node.
 */
package app.markup;

public interface Cursor2 {
   boolean isAtEnd();

   int getLength();

   CharSequence getText();

   int getEnd();

   MarkupNode getNode();

   int getStart();

   int getIndex();
}
