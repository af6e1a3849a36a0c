/*
 * Span group built from nodes through of() and adjusted through withStart, withEnd or copy. none()
 * returns null, so an absent group is null.
 */
package app.markup;

public abstract class SpanGroup {
   protected SpanGroup() {
   }

   public static SpanGroup none() {
      return null;
   }

   public static SpanGroup of(MarkupNode... nodes) {
      return new SpanGroupImpl(nodes);
   }

   public abstract SpanGroup withStart(int start);

   public abstract SpanGroup withEnd(int end);

   public abstract SpanGroup copy();
}
