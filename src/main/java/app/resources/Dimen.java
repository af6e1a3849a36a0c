/*
 * Holds dimension resource ids as static int fields, each suffix being its value in hex:
 * 0x7f070016 is 2131165184 plus 22, giving 2131165206.
 */
package app.resources;

// Dimension resource ids, named after their hex value
public abstract class Dimen {
 public static int dimen7f070016 = 2131165206;
 public static int dimen7f070017 = 2131165207;
 public static int dimen7f070029 = 2131165225;
 public static int dimen7f07002a = 2131165226;
 public static int dimen7f070036 = 2131165238;
 public static int dimen7f070037 = 2131165239;
 public static int dimen7f070087 = 2131165319;
 public static int dimen7f070088 = 2131165320;
 public static int dimen7f07008a = 2131165322;
 public static int dimen7f07008b = 2131165323;
}
