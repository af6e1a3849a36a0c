/*
 * Holds view id resource values as static int fields named by their hex value. They all share the
 * upper half 0x7f09, so only the low 16 bits tell two of these ids apart.
 */
package app.resources;

// View id resources, named after their hex value
public abstract class Id {
 /**
  * 0x7f090000 is 2131296256, and adding 0x2f (47) gives 2131296303.
  */
 public static int id7f09002f = 2131296303;
 public static int id7f090030 = 2131296304;
 public static int id7f090031 = 2131296305;
 public static int id7f090034 = 2131296308;
 public static int id7f090035 = 2131296309;
 public static int id7f090037 = 2131296311;
 public static int id7f09003b = 2131296315;
 public static int id7f09003d = 2131296317;
 public static int id7f09003e = 2131296318;
 public static int id7f090043 = 2131296323;
 public static int id7f090052 = 2131296338;
 public static int id7f090067 = 2131296359;
 public static int id7f090068 = 2131296360;
 public static int id7f09006a = 2131296362;
 public static int id7f09006b = 2131296363;
 public static int id7f09006e = 2131296366;
 public static int id7f090073 = 2131296371;
 public static int id7f090083 = 2131296387;
 public static int id7f0900af = 2131296431;
 public static int id7f0900f9 = 2131296505;
 public static int id7f09011a = 2131296538;
 public static int id7f09011b = 2131296539;
 public static int id7f09011c = 2131296540;
 public static int id7f09011f = 2131296543;
 public static int id7f090120 = 2131296544;
 public static int id7f090121 = 2131296545;
 public static int id7f090122 = 2131296546;
 public static int id7f090123 = 2131296547;
 public static int id7f090124 = 2131296548;
 public static int id7f090125 = 2131296549;
 public static int id7f090126 = 2131296550;
 public static int id7f09012a = 2131296554;
 public static int id7f090135 = 2131296565;
 public static int id7f090137 = 2131296567;
 public static int id7f09013f = 2131296575;
 public static int id7f090140 = 2131296576;
 public static int id7f090157 = 2131296599;
 public static int id7f090158 = 2131296600;
 public static int id7f09015e = 2131296606;
 public static int id7f09015f = 2131296607;
 public static int id7f090160 = 2131296608;
 /**
  * Last and largest id here: 0x162 is 354, so 2131296256 plus 354 is 2131296610. The fields run in
  * ascending order of value.
  */
 public static int id7f090162 = 2131296610;
}
