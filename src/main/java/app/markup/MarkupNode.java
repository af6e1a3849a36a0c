package app.markup;

import o7.b_2;
import p7.a_2;

/**
 * DefaultHandler gives no-op defaults for every member except resolve and getStyle.
 */
public interface MarkupNode {
   boolean isActive();

   void clear();

   void apply(a_2 context);

   Margin resolve(Cursor2 cursor);

   boolean isEmpty();

   boolean matches(b_2 style);

   b_2 getStyle();

   void setText(CharSequence text);
}
