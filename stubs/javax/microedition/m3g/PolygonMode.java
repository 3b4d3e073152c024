// Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game calls; it renders nothing.
package javax.microedition.m3g;

public class PolygonMode {
    public void setTwoSidedLightingEnable(boolean enable) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }

    /**
     * Any mode is taken. M3G accepts only SHADE_FLAT or SHADE_SMOOTH.
     */
    public void setShading(int mode) {
    }
}
