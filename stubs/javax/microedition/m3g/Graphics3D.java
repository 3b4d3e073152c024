// Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game calls; it renders nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    public static Graphics3D getInstance() {
        return instance;
    }

    /**
     * Accepts any target. M3G throws IllegalArgumentException unless it is a Graphics or an
     * Image2D.
     */
    public void bindTarget(Object target) {
    }

    public void releaseTarget() {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    /**
     * Draws nothing and needs no bound target. M3G throws IllegalStateException without one.
     */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }
}
