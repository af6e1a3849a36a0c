package org.telegram.utils.twidget;

/**
 * Declared final, so no subclass can add fields or behaviour.
 */
public final class EmptyMarkerD {
    // Empty marker class: no fields, no methods, no logic.
}
