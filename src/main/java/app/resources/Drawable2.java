/*
 * Holds drawable resource ids as public static int fields on an abstract class, so they are read
 * statically and never through an instance. Every value shares the upper half 0x7f08, and each
 * field's suffix spells its whole value in hex, which lets a reader check a number against its
 * name.
 */
package app.resources;

// Drawable resource ids, named after their hex value
public abstract class Drawable2 {
 /**
  * Worked case: 0x7f080000 is 2131230720 and 0x3f is 63, so this field holds 2131230783. The next
  * field jumps to 0x41, because the ids listed are not contiguous.
  */
 public static int drawable7f08003f = 2131230783;
 public static int drawable7f080041 = 2131230785;
 public static int drawable7f080042 = 2131230786;
 public static int drawable7f080043 = 2131230787;
 public static int drawable7f080046 = 2131230790;
 public static int drawable7f080047 = 2131230791;
 public static int drawable7f080048 = 2131230792;
 public static int drawable7f080049 = 2131230793;
 public static int drawable7f08004e = 2131230798;
 public static int drawable7f08004f = 2131230799;
 public static int drawable7f080050 = 2131230800;
 public static int drawable7f080052 = 2131230802;
 public static int drawable7f080053 = 2131230803;
 public static int drawable7f080054 = 2131230804;
 public static int drawable7f080057 = 2131230807;
 public static int drawable7f080059 = 2131230809;
 public static int drawable7f08005a = 2131230810;
 public static int drawable7f08005c = 2131230812;
 public static int drawable7f08005d = 2131230813;
 public static int drawable7f08005e = 2131230814;
 public static int drawable7f08006a = 2131230826;
 public static int drawable7f080075 = 2131230837;
 public static int drawable7f080076 = 2131230838;
 public static int drawable7f080077 = 2131230839;
 public static int drawable7f080078 = 2131230840;
 public static int drawable7f080079 = 2131230841;
 public static int drawable7f08007f = 2131230847;
 public static int drawable7f080080 = 2131230848;
 public static int drawable7f080081 = 2131230849;
 public static int drawable7f080082 = 2131230850;
 public static int drawable7f080083 = 2131230851;
 public static int drawable7f080084 = 2131230852;
 public static int drawable7f080085 = 2131230853;
 public static int drawable7f080086 = 2131230854;
 public static int drawable7f080088 = 2131230856;
 public static int drawable7f080089 = 2131230857;
 public static int drawable7f08008a = 2131230858;
 public static int drawable7f08008b = 2131230859;
 public static int drawable7f08008c = 2131230860;
 public static int drawable7f08008d = 2131230861;
 public static int drawable7f08008e = 2131230862;
 public static int drawable7f08008f = 2131230863;
 public static int drawable7f080090 = 2131230864;
 public static int drawable7f080091 = 2131230865;
 public static int drawable7f080092 = 2131230866;
 /**
  * Highest id listed: 0x93 is 147, and 2131230720 plus 147 gives 2131230867. A new field must keep
  * its hex suffix and decimal value in step, since nothing here checks one against the other.
  */
 public static int drawable7f080093 = 2131230867;
}
