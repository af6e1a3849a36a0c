/*
 * Builds a SpanGroup for one element at a cursor position.
 */
package app.markup;

public interface Renderer {
   SpanGroup create(Cursor2 cursor, Element element);
}
