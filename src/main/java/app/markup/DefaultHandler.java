package app.markup;

import o7.b_2;
import p7.a_2;

/**
 * No-op base for MarkupNode: never active, never empty, matches no style. Subclasses still supply
 * resolve and getStyle.
 */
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
   public void apply(a_2 context) {
   }

   @Override
   public boolean isEmpty() {
      return false;
   }

   @Override
   public boolean matches(b_2 style) {
      return false;
   }

   @Override
   public void setText(CharSequence text) {
   }
}
