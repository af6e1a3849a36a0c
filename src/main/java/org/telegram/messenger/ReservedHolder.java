/*
 * Declares an abstract class with no members, so it holds no state.
 */
package org.telegram.messenger;

public abstract class ReservedHolder {
}
