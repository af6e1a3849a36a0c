/*
 * Holds a flat table of int identifiers as public static fields, plus one tag key that is copied
 * from the generated R.id class when the class is initialized. The literal values fall into four
 * ascending groups whose ranges do not overlap, so each field holds a distinct number. No method
 * here reads or writes them; the class only stores values.
 */
package org.telegram.messenger;

/**
 * Being abstract, the class cannot be instantiated directly, and every member is static. No field
 * is final, so any caller can reassign one at runtime, and every later read sees the new value.
 */
public abstract class ViewIds {
    /**
     * Within this group of twenty-six, the values strictly increase from A to Z but are not
     * contiguous, so an id cannot be found by adding one to its neighbour. For example, viewIdM
     * plus one does not equal viewIdN, which is two higher.
     */
    public static int viewIdA = 2131296395;
    public static int viewIdB = 2131296402;
    public static int viewIdC = 2131296408;
    public static int viewIdD = 2131296409;
    public static int viewIdE = 2131296410;
    public static int viewIdF = 2131296411;
    public static int viewIdG = 2131296412;
    public static int viewIdH = 2131296413;
    public static int viewIdI = 2131296414;
    public static int viewIdJ = 2131296415;
    public static int viewIdK = 2131296416;
    public static int viewIdL = 2131296417;
    public static int viewIdM = 2131296418;
    public static int viewIdN = 2131296420;
    public static int viewIdO = 2131296421;
    public static int viewIdP = 2131296422;
    public static int viewIdQ = 2131296423;
    public static int viewIdR = 2131296424;
    public static int viewIdS = 2131296426;
    public static int viewIdT = 2131296427;
    public static int viewIdU = 2131296428;
    public static int viewIdV = 2131296429;
    public static int viewIdW = 2131296430;
    public static int viewIdX = 2131296495;
    public static int viewIdY = 2131296502;
    public static int viewIdZ = 2131296506;

    /**
     * These nine suffixed ids sit above every other group; viewIdA0 is viewIdSmallZ0 plus one.
     * They also rise with gaps, as viewIdE0 to viewIdF0 jumps by sixteen.
     */
    public static int viewIdA0 = 2131296595;
    public static int viewIdB0 = 2131296602;
    public static int viewIdC0 = 2131296603;
    public static int viewIdD0 = 2131296605;
    public static int viewIdE0 = 2131296606;
    public static int viewIdF0 = 2131296622;
    public static int viewIdG0 = 2131296623;
    public static int viewIdH0 = 2131296624;
    public static int viewIdI0 = 2131296625;

    /**
     * This group holds the lowest values in the class, all below viewIdA, so its range never
     * overlaps the uppercase groups.
     */
    public static int viewIdSmallA = 2131296262;
    public static int viewIdSmallB = 2131296263;
    public static int viewIdSmallC = 2131296264;
    public static int viewIdSmallD = 2131296265;
    public static int viewIdSmallE = 2131296266;
    public static int viewIdSmallF = 2131296267;
    public static int viewIdSmallG = 2131296268;
    public static int viewIdSmallH = 2131296326;
    public static int viewIdSmallI = 2131296327;
    public static int viewIdSmallJ = 2131296337;
    public static int viewIdSmallK = 2131296347;
    public static int viewIdSmallL = 2131296349;
    public static int viewIdSmallM = 2131296350;
    public static int viewIdSmallN = 2131296351;
    public static int viewIdSmallO = 2131296352;
    public static int viewIdSmallP = 2131296353;
    public static int viewIdSmallQ = 2131296354;
    public static int viewIdSmallR = 2131296355;
    public static int viewIdSmallS = 2131296356;
    public static int viewIdSmallT = 2131296357;
    public static int viewIdSmallU = 2131296358;
    public static int viewIdSmallV = 2131296364;
    public static int viewIdSmallW = 2131296365;
    public static int viewIdSmallX = 2131296370;
    public static int viewIdSmallY = 2131296373;
    public static int viewIdSmallZ = 2131296384;

    /**
     * This group sits between the other ranges: viewIdSmallA0 is viewIdZ plus one, and the values
     * keep rising up to viewIdSmallZ0, which is viewIdA0 minus one.
     */
    public static int viewIdSmallA0 = 2131296507;
    public static int viewIdSmallB0 = 2131296508;
    public static int viewIdSmallC0 = 2131296509;
    public static int viewIdSmallD0 = 2131296510;
    public static int viewIdSmallE0 = 2131296511;
    public static int viewIdSmallF0 = 2131296512;
    public static int viewIdSmallG0 = 2131296513;
    public static int viewIdSmallH0 = 2131296514;
    public static int viewIdSmallI0 = 2131296515;
    public static int viewIdSmallJ0 = 2131296516;
    public static int viewIdSmallK0 = 2131296517;
    public static int viewIdSmallL0 = 2131296519;
    public static int viewIdSmallM0 = 2131296520;
    /**
     * A long gap opens here: viewIdSmallM0 to viewIdSmallN0 jumps by thirty-two, so stepping
     * through consecutive integers would pass many values that match no field.
     */
    public static int viewIdSmallN0 = 2131296552;
    public static int viewIdSmallO0 = 2131296553;
    public static int viewIdSmallP0 = 2131296555;
    public static int viewIdSmallQ0 = 2131296556;
    public static int viewIdSmallR0 = 2131296557;
    public static int viewIdSmallS0 = 2131296558;
    public static int viewIdSmallT0 = 2131296559;
    public static int viewIdSmallU0 = 2131296560;
    public static int viewIdSmallV0 = 2131296561;
    public static int viewIdSmallW0 = 2131296568;
    public static int viewIdSmallX0 = 2131296569;
    public static int viewIdSmallY0 = 2131296577;
    public static int viewIdSmallZ0 = 2131296594;

    /** The tag key under which ThemeColorHelper keeps a view's theme state. */
    public static int themeStateTag = R.id.themeStateTag;
}
