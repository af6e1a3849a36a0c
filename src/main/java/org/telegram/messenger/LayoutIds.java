/*
 * Holds fourteen layout identifier values as public static int fields; because they are non-final,
 * they are not compile-time constants and any code can reassign them at runtime.
 */
package org.telegram.messenger;

public abstract class LayoutIds {
    public static int layoutIdA = 2131492893;
    public static int layoutIdB = 2131492894;
    public static int layoutIdC = 2131492895;
    public static int layoutIdD = 2131492898;
    public static int layoutIdE = 2131492899;
    public static int layoutIdF = 2131492900;
    public static int layoutIdG = 2131492901;
    public static int layoutIdH = 2131492952;
    public static int layoutIdI = 2131492953;
    public static int layoutIdJ = 2131492954;
    public static int layoutIdK = 2131492955;
    public static int layoutIdL = 2131492956;
    public static int layoutIdM = 2131492959;
    public static int layoutIdN = 2131492960;
}
