/*
 * Holds attribute resource ids as public static int fields on an abstract class, so they are read
 * through the class and never through an instance. The fields are not final, so each read takes
 * the field's current value at run time rather than a constant copied in by the compiler, and any
 * assignment would change the value for every later reader.
 */
package app.resources;

// Attribute resource ids, named after their hex value
public abstract class Attr {
 /**
  * Each suffix is the value in hex: 0x7f040000 is 2130968576, and adding 2 gives 2130968578. The
  * suffixes skip entries, so neighbouring fields do not always differ by one.
  */
 public static int attr7f040002 = 2130968578;
 public static int attr7f040003 = 2130968579;
 public static int attr7f040005 = 2130968581;
 public static int attr7f040009 = 2130968585;
 public static int attr7f04000a = 2130968586;
 public static int attr7f040017 = 2130968599;
 public static int attr7f04001b = 2130968603;
 public static int attr7f04001d = 2130968605;
 public static int attr7f04001e = 2130968606;
 public static int attr7f040023 = 2130968611;
 public static int attr7f040024 = 2130968612;
 public static int attr7f040025 = 2130968613;
 public static int attr7f04002b = 2130968619;
 public static int attr7f040041 = 2130968641;
 public static int attr7f04004a = 2130968650;
 public static int attr7f040051 = 2130968657;
 public static int attr7f040053 = 2130968659;
 public static int attr7f040054 = 2130968660;
 public static int attr7f040055 = 2130968661;
 public static int attr7f040056 = 2130968662;
 public static int attr7f040058 = 2130968664;
 public static int attr7f040059 = 2130968665;
 public static int attr7f04005a = 2130968666;
 public static int attr7f040068 = 2130968680;
 public static int attr7f040078 = 2130968696;
 public static int attr7f04007c = 2130968700;
 public static int attr7f040099 = 2130968729;
 public static int attr7f04009c = 2130968732;
 public static int attr7f0400ae = 2130968750;
 public static int attr7f0400d9 = 2130968793;
 public static int attr7f0400e4 = 2130968804;
 public static int attr7f0400e5 = 2130968805;
 public static int attr7f0400ea = 2130968810;
 public static int attr7f0400eb = 2130968811;
 public static int attr7f0400f6 = 2130968822;
 public static int attr7f04010f = 2130968847;
 public static int attr7f040125 = 2130968869;
 public static int attr7f040126 = 2130968870;
}
