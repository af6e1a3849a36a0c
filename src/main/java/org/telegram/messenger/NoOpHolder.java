/*
 * Declares an empty final class with no members or behavior.
 */
package org.telegram.messenger;

public final class NoOpHolder {}
