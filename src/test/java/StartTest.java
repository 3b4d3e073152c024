/*
 * Starts the game with the record store in memory, answers the sound question with fire, and
 * checks that the title screen has strings and UI sprites 0, 1 and 4 loaded and that the menu then
 * plays its song.
 */
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;
import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsAsksAboutSoundAndReachesTheMenu() {
        Phone.start();
        Phone.waitForScreen(12, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10, 20000);
        assertNotNull(GameCanvas.stringBytes[0]);
        assertNotNull(GameCanvas.uiSprites[0]);
        assertNotNull(GameCanvas.uiSprites[1]);
        assertNotNull(GameCanvas.uiSprites[4]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(6, 5000);
        Phone.waitFor("the menu's song", 3000, () -> GameCanvas.currentPlayer != null && GameCanvas.currentPlayer.getState() == Player.STARTED);
    }
}
