// Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game calls; it renders nothing.
package javax.microedition.m3g;

public class Transform {
    /**
     * Keeps no matrix, so translations and scales have no effect, unlike M3G.
     */
    public void postTranslate(float tx, float ty, float tz) {
    }

    public void postScale(float sx, float sy, float sz) {
    }
}
