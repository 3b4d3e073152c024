/*
 * Walks the menus from start-up into free play, asserting the menuScreen after each step, and
 * checks that the chosen song runs outside story mode with difficulty 1 and song index 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Jobs 4, 5 and 7: free play, from the difficulty to the song's results and its best score.
public class FreePlayTest {
    @Test
    public void aSongIsPlayedAndItsBestScoreKept() {
        Phone.startToMenu(Phone.FIRE);
        Phone.choose(1);
        assertEquals(8, GameCanvas.menuScreen);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameCanvas.menuScreen);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameCanvas.menuScreen);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(9, GameCanvas.menuScreen);
        Phone.press(Phone.FIRE);
        Phone.startSong();
        assertFalse(GameCanvas.storyMode);
        assertEquals(1, GloftGILG.canvas.difficulty);
        assertEquals(1, GloftGILG.canvas.songIndex);
        long start = System.currentTimeMillis();
        Phone.playUntil(20000, () -> System.currentTimeMillis() - start > 8000);
        int score = GloftGILG.canvas.score;
        assertTrue(score > 0);
        // The score is read before the typed keys so that it can be compared with the kept best at
        // levelScores index 69, that is 60 + 8 + 1.
        Phone.type("77997");
        Phone.waitFor("the results screen", 30000, () -> GameCanvas.screenState == 6 && GameCanvas.menuScreen == 3);
        assertEquals(score, GameCanvas.levelScores[60 + 8 + 1]);
    }
}
