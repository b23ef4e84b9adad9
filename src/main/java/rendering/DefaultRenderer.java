/*
 * The renderer that DefaultRendererFactory makes.
 */
package rendering;

public class DefaultRenderer implements Renderer {
}
