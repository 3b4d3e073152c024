// Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game calls; it renders nothing.
package javax.microedition.m3g;

/**
 * Settings are dropped here, whereas the M3G Appearance keeps them for its getters.
 */
public class Appearance {
    public void setTexture(int index, Texture2D texture) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }
}
