/*
 * Factories for margins. Left and right pass -1 for the side not given and fullWidth passes -1 for
 * both with the flag set. none() returns null, so callers must accept a null margin.
 */
package app.markup;

public abstract class Margin {
   protected Margin() {
   }

   public static Margin leftMargin(int offset) {
      return new MarginImpl(-1, offset, false);
   }

   public static Margin rightMargin(int offset) {
      return new MarginImpl(offset, -1, false);
   }

   public static Margin fullWidth() {
      return new MarginImpl(-1, -1, true);
   }

   public static Margin none() {
      return null;
   }
}
