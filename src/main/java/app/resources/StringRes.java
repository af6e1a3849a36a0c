package app.resources;

// String resource ids, named after their hex value
public abstract class StringRes {
 /**
  * Worked value: 0x7f100006 = 2131755014.
  */
 public static int string7f100006 = 2131755014;
 public static int string7f100110 = 2131755280;
 public static int string7f10011d = 2131755293;
}
