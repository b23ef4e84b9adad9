/*
 * Factory that returns a fresh DefaultRenderer each time createRenderer runs.
 */
package renderer;

import rendering.DefaultRenderer;
import rendering.Renderer;

public class DefaultRendererFactory extends RendererFactory {

    @Override
    public Renderer createRenderer() {
        return new DefaultRenderer();
    }
}
