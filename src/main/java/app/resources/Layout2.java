/*
 * Holds layout resource ids as static int fields named by their hex value, all within the 0x7f0c
 * range.
 */
package app.resources;

// Layout resource ids, named after their hex value
public abstract class Layout2 {
 /**
  * 0x7f0c0000 is 2131492864, the base of the range. layout7f0c005e adds 94 to it for 2131492958.
  */
 public static int layout7f0c0000 = 2131492864;
 public static int layout7f0c0002 = 2131492866;
 public static int layout7f0c0003 = 2131492867;
 public static int layout7f0c0005 = 2131492869;
 public static int layout7f0c000b = 2131492875;
 public static int layout7f0c000c = 2131492876;
 public static int layout7f0c000d = 2131492877;
 public static int layout7f0c000e = 2131492878;
 public static int layout7f0c000f = 2131492879;
 public static int layout7f0c0010 = 2131492880;
 public static int layout7f0c0011 = 2131492881;
 public static int layout7f0c0012 = 2131492882;
 public static int layout7f0c0013 = 2131492883;
 public static int layout7f0c0015 = 2131492885;
 public static int layout7f0c0016 = 2131492886;
 public static int layout7f0c0017 = 2131492887;
 public static int layout7f0c0018 = 2131492888;
 public static int layout7f0c0019 = 2131492889;
 public static int layout7f0c001b = 2131492891;
 public static int layout7f0c005e = 2131492958;
}
