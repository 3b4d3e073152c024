import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Jobs 3, 5 and 7: story mode, a stage played from the loader to the results.
public class StoryTest {
    @Test
    public void aStoryStageIsPlayedToItsResults() {
        Phone.startToMenu(Phone.FIRE);
        Phone.choose(0);
        assertEquals(1, GameCanvas.currentLevel);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameCanvas.currentLevel);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.currentLevel);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loader's end", 20000, () -> GameCanvas.screenState == 7 && GameCanvas.blinkPhase2 >= 52);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the song", 20000, () -> GameCanvas.gameState == 2);
        long start = System.currentTimeMillis();
        Phone.playUntil(20000, () -> System.currentTimeMillis() - start > 8000);
        assertTrue(GloftGILG.canvas.score > 0);
        assertTrue(GameCanvas.clearedCount > 0);
        Phone.type("77997");
        Phone.waitFor("the results screen", 30000, () -> GameCanvas.screenState == 6 && GameCanvas.currentLevel == 3);
        assertEquals(100, GameCanvas.levelScores[0]);
    }
}
