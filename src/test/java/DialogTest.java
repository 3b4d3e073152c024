import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 15: the Dialog screen behind main menu entry 94, that hands its link to the phone or goes back.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
    @BeforeClass
    public static void start() {
        Phone.startToMenu(Phone.FIRE);
    }

    @Test
    public void a_backLeavesTheDialogAndTheMenuLoadsAgain() {
        assertTrue(Dialog.active);
        Phone.choose(4);
        Phone.waitForScreen(13, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(6, 10000);
        assertEquals(null, Dialog.pendingUrl);
        assertEquals(0, GameCanvas.currentLevel);
    }

    @Test
    public void b_choosingTheLinkHandsItToThePhone() {
        Phone.choose(4);
        Phone.waitForScreen(13, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the link handed on", 3000, () -> Dialog.pendingUrl == null);
        Phone.waitForScreen(6, 10000);
    }
}
