/*
 * Base MarkupNode with no-op defaults: it is inactive, non-empty and matches no block, and clear,
 * apply and setText do nothing. Subclasses must still supply resolve and getStyle.
 */
package app.markup;

import org.commonmark.node.Block;
import org.commonmark.parser.InlineParser;

public abstract class DefaultHandler implements MarkupNode {
   public DefaultHandler() {
   }

   @Override
   public boolean isActive() {
      return false;
   }

   @Override
   public void clear() {
   }

   @Override
   public void apply(InlineParser context) {
   }

   @Override
   public boolean isEmpty() {
      return false;
   }

   @Override
   public boolean matches(Block style) {
      return false;
   }

   @Override
   public void setText(CharSequence text) {
   }
}
