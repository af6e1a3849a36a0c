/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package org.telegram.messenger;

public final class EmptyHelpers {
}
