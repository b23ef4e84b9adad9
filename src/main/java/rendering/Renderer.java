/*
 * A renderer, as a RendererFactory makes them.
 */
package rendering;

public interface Renderer {
}
