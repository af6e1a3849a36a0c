/*
 * Pairs a markup node with its text, as passed to Renderer.create.
 */
package app.markup;

public interface Element {
   MarkupNode getNode();

   CharSequence getText();
}
