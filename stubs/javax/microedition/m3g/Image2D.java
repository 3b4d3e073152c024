// Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game calls; it renders nothing.
package javax.microedition.m3g;

public class Image2D {
    /**
     * Ignores both arguments. M3G throws for a null image or an unknown format.
     */
    public Image2D(int format, Object image) {
    }
}
