/*
 * Checked exception declaring no fields or constructors, so only the implicit no-argument
 * constructor exists.
 */
package app.chat;

public final class MessageException extends Exception {
}
