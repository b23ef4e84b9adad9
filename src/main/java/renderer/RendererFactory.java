/*
 * Abstract source of new Renderer objects, one per call.
 */
package renderer;

import rendering.Renderer;

public abstract class RendererFactory {

    /**
     * 创建新的渲染器
     *
     * @return 渲染器
     */
    public abstract Renderer createRenderer();

}
