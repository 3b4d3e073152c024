// Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game calls; it renders nothing.
package javax.microedition.m3g;

/**
 * Flags are dropped, whereas M3G keeps them and reports them through getters.
 */
public class CompositingMode {
    public void setAlphaWriteEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setDepthTestEnable(boolean enable) {
    }
}
