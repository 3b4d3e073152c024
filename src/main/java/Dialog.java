import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The link screen reached through main menu entry 94 and after the ending: it offers the link that the
// MIDlet property "Dialog-URL" names, and hands it to the phone when the player chooses it.
public class Dialog {
    static final String PROPERTY = "Dialog-URL";
    public static boolean active;
    public static String pendingUrl;
    private static String url;
    private static String message;
    private static boolean shown;

    public static void init() {
        url = GloftGILG.midlet.getAppProperty(PROPERTY);
        // An absent or empty property leaves the link screen inactive.
        active = url != null && url.length() > 0;
    }

    public static void reset() {
        message = null;
        shown = false;
    }

    public static void show(String text) {
        message = text;
    }

    // Key codes as GameCanvas.handleKeys reports them: 25 select, 26 back. True when the player is done.
    public static boolean consumeKey(int code) {
        // Keys do nothing until draw() has run once, so a press made before the screen appears is
        // ignored.
        if (!shown) {
            return false;
        }
        if (code == 25) {
            // This only records the link; nothing here opens it.
            pendingUrl = url;
            return true;
        }
        return code == 26;
    }

    public static void draw(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 176, 195);
        g.setColor(0xFFFFFF);
        int y = 60;
        // The message appears on the first draw only. draw() then sets shown, and later draws give
        // the link and the soft-key marks instead.
        if (message != null && !shown) {
            // 88 is half of 176, the width cleared above.
            g.drawString(message, 88, y, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString(url, 88, y, Graphics.HCENTER | Graphics.TOP);
            g.drawString("<", 2, 193, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(">", 174, 193, Graphics.RIGHT | Graphics.BOTTOM);
        }
        shown = true;
    }
}
