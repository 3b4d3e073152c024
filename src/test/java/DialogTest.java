/*
 * Drives the emulated game to the link screen and checks both ways out of it: the left soft key
 * goes back to the menu with no link requested, while fire makes the emulator report a request for
 * the Dialog-URL property. The second test starts where the first one left off, so the name order
 * that the annotation fixes matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

// Job 15: the Dialog screen behind main menu entry 94, that hands its link to the phone or goes back.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
    // The emulator's messages: it reports each platformRequest as one.
    static final List<String> messages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() {
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Phone.startToMenu(Phone.FIRE);
    }

    /**
     * Counts any message gathered since setup, so a request made in an earlier test would also
     * satisfy it.
     */
    static boolean requested() {
        String url = GloftGILG.midlet.getAppProperty("Dialog-URL");
        return messages.stream().anyMatch(text -> text.contains("handle the following URL: " + url));
    }

    @Test
    public void a_backLeavesTheDialogAndTheMenuLoadsAgain() {
        assertTrue(Dialog.active);
        Phone.choose(4);
        Phone.waitForScreen(13, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(6, 10000);
        assertEquals(0, GameCanvas.menuScreen);
        assertEquals(false, requested());
    }

    @Test
    public void b_choosingTheLinkHandsItToThePhone() {
        Phone.choose(4);
        Phone.waitForScreen(13, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the link handed to the phone", 3000, DialogTest::requested);
        Phone.waitForScreen(6, 10000);
    }
}
