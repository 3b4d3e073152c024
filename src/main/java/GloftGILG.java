import javax.microedition.midlet.MIDlet;

// The MIDlet: the program's start. It creates the game canvas and hands the phone's calls on to it.
public class GloftGILG extends MIDlet {
    public static GloftGILG midlet;
    static GameCanvas canvas;

    public GloftGILG() {
        // Set here so that Dialog.init can read the MIDlet's properties through it.
        midlet = this;
    }

    protected void startApp() {
        // The phone calls startApp again after pauseApp: only the first call builds the canvas,
        // later calls show it again.
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            canvas.showDisplay();
        }
    }

    protected void pauseApp() {
        GameCanvas.setPaused();
    }

    // Declared without MIDletStateChangeException: GameCanvas.run() calls it when the game ends.
    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.resetState();
        }
        notifyDestroyed();
    }
}
