/*
 * Abstract base for Renderer implementations; it adds nothing and leaves create to subclasses.
 */
package app.markup;

public abstract class AbstractRenderer implements Renderer {
}
